/*
 * Copies a raster dataset through GDAL from a source name to a destination name with a named
 * output driver, and passes any arguments after the first three as creation options. The
 * constructor splits the argument array. copy() opens the source, checks that band 1 exists, runs
 * CreateCopy with a progress callback built on this object, copies the geotransform, frees both
 * datasets and records validation text. Progress and its description are fields with public
 * setters and getters, and copy() sets them to 0 when it starts and 100 when it ends.
 * getValidateInfo returns null until copy() has finished.
 */
package oracle.spatial.georaster.tools.etl.gdal;

import java.util.Vector;

import org.gdal.gdal.Band;
import org.gdal.gdal.Dataset;
import org.gdal.gdal.Driver;
import org.gdal.gdal.gdal;

public class GeoRasterBatchCommand implements BatchCommandInterface
{
	private String  srcDataset;
	private String  outputDriver;
	private String  dstDataset;
	private String[] createOptions;
	private String validateInfo;
	private int progress;
	private String progressDescription;
	private Boolean debug = false;
	

	/**
	 * Registers every GDAL driver once, when the class loads, so that GetDriverByName and Open in
	 * copy() can find them.
	 */
	static
	{
		gdal.AllRegister();
	}
	
	public static void Usage()
	{
		System.out.println("Usage: GeoRasterBatchCommand source_dataset output_driver destination_dataset");
		System.exit(1);
	}
	
	public GeoRasterBatchCommand(String[] args)
	{
        // Source, driver and destination are required. For example,
        // {"a.tif","GTiff","b.tif","TILED=YES"} yields one create option, "TILED=YES".
        if(args.length < 3)
        {
            throw new RuntimeException("No sufficient arguments.");
        }
        	
		srcDataset = args[0];
		outputDriver = args[1];
		dstDataset = args[2];
	    if (args.length > 3) 
	    {
	    	createOptions = new String[args.length - 3];
	    	for(int i=3;i<args.length;i++)
	    		createOptions[i-3] = args[i];
	    	if (debug)
	    		System.out.printf("%d create options\n",	createOptions.length);
	    }
	    else
	    	createOptions = null;
	    
		progress = 0;
		validateInfo = null;
		progressDescription="0%";
	}
	
	/**
	 * Copies the source dataset to the destination dataset using the output driver.
	 */
	@Override
	public Boolean copy() throws Exception
	{
	    Dataset     dataset1 = null;
	    Dataset     dataset2 = null;
   
	    Driver  dr = gdal.GetDriverByName(outputDriver);
        //open the source dataset
		dataset1 = gdal.Open(srcDataset);
		if (dataset1 == null)
		{
			throw new RuntimeException("Open source image failed:\n" + getLastGDALErrorMsgs());
		}
		
		Band band = dataset1.GetRasterBand(1);
		// A source with no bands fails here, before any destination is created.
		if (band == null)
		{
			throw new RuntimeException("Band does not exist on source dataset.\nOpen source image failed:\n" + getLastGDALErrorMsgs());
		}
		
		int bandcnt = dataset1.getRasterCount();
		int datatype = band.GetRasterDataType();
		if (debug)
			System.out.printf("There are %d bands in the source image!\n", bandcnt);
		
		long start = System.currentTimeMillis();
		this.progress = 0;
		this.progressDescription ="0%";
		CommandlineProgressCallback cb = new CommandlineProgressCallback(this);
		
		// The options are copied into a Vector for CreateCopy. With no options, null is passed
		// rather than an empty Vector.
		Vector createOptionsTarget = new Vector();
	    if (createOptions != null)
	   	{
		    for(int i=0;i<createOptions.length;i++)
		    	createOptionsTarget.add(createOptions[i]);
	   	}
	   else
	    	createOptionsTarget = null;
	    // A strict flag of 0 lets the driver adapt the copy where it can't reproduce the source
	    // exactly.
	    dataset2 = dr.CreateCopy(dstDataset, dataset1, 0, createOptionsTarget, cb);
	    if (dataset2 == null)
	    	throw new RuntimeException("Create target image failed:\n" + getLastGDALErrorMsgs());
	    else
	    {
	    	if (debug)
	    		System.out.printf("Target dataset: %s\n", dstDataset);
	    }
	    
	    // The geotransform must be read from dataset1 before dataset1.delete() frees it.
	    dataset2.SetGeoTransform(dataset1.GetGeoTransform());
	    
	    dataset1.delete();
	    if (debug)
	     	System.out.println("Dataset1 has been deleted!");
	     
	    // This reads dataset2's description, so it has to run before dataset2.delete().
	    setValidateInfo(dataset2);
	    
	    dataset2.delete();
	    if (debug)
	    	System.out.println("Dataset2 has been deleted!");
	    
	    long time =  System.currentTimeMillis() - start;
	    this.progress = 100;
	    this.progressDescription = "100%";
	    return true;
	}

	@Override
	public int getProgress()
	{
		return this.progress;
	}
	
	@Override	
	public String getProgressDescription()
	{
		return this.progressDescription;
	}
	
    public void setProgress(int v)
    {
    	this.progress = v;
    }
    
	public void setProgressDescription(String v)
	{
		this.progressDescription = v;
	}
	
	private void setValidateInfo(Dataset dataset)
	{
		if (dataset != null)
		{
	    	// For the georaster driver, the last two comma-separated fields of the destination and
	    	// of the description are used. For example, destination "...,tab,col" and description
	    	// "...,RDT_1,5" give "...from tab t where t.col.rasterid=5 and
	    	// t.col.rasterDataTable='RDT_1'". Any other driver's description is stored as is.
	    	if (outputDriver.equalsIgnoreCase("georaster"))
	    	{
	    			String[] spl = dataset.GetDescription().split(",");
	    			String[] spl1 = dstDataset.split(",");
	    		    String colname = spl1[spl1.length - 1];                   
	                String tbname = spl1[spl1.length - 2];
	    			validateInfo = String.format( "select sdo_geor.validateGeoRaster(%s) from %s t where t.%s.rasterid=%s and t.%s.rasterDataTable='%s'", colname, tbname,colname,spl[spl.length - 1],colname, spl[spl.length - 2]);
	    	}
	    	else
	    		validateInfo = dataset.GetDescription();
		}
	}
	
	public String getValidateInfo()
	{
		return validateInfo;
	}
	
	public String getSrcDataset()
	{
		return srcDataset;
	}
	
	public String getOutputDriver()
	{
		return outputDriver;
	}
	
	public String getDstDataset()
	{
		return dstDataset;
	}
    
    /**
     * Formats GDAL's last error number and message as one line, for example "ERROR 4: message".
     */
    private String getLastGDALErrorMsgs()
    {
    	Dataset     dataset1 = null;
	    Dataset     dataset2 = null;
    	String errorMsgs = gdal.GetLastErrorMsg();
    	int errorNo = gdal.GetLastErrorNo();
    	String s = String.format("ERROR %d: %s\n", errorNo,errorMsgs);
    	return s;
    }
}
