package oracle.spatial.georaster.util;

/**
 * Holds mosaic options as pairs of a value field and an "ind" flag, so callers can tell an option
 * left unset from one set to its default value.
 */
public class MosaicParameters
{
	public static String COLORBALANCE_NONE = "NONE";
	public static String COLORBALANCE_LINEARSTRETCHING = "LINEARSTRETCHING";
	public static String COLORBALANCE_NORMALIZATION = "NORMALIZATION";
	public static String COLORBALANCE_STATISTICMATCHING = "STATISTICMATCHING";
	public static String COLORBALANCE_HISTOGRAMMATCHING = "HISTOGRAMMATCHING";

	public static String COMMONPOINTRULE_START = "START";
	public static String COMMONPOINTRULE_END = "END";
	public static String COMMONPOINTRULE_LATEST = "LATEST";
	public static String COMMONPOINTRULE_OLDEST = "OLDEST";
	public static String COMMONPOINTRULE_CTC = "CTC";
	public static String COMMONPOINTRULE_HIGH = "HIGH";
	public static String COMMONPOINTRULE_LOW = "LOW";
	public static String COMMONPOINTRULE_AVERAGE = "AVERAGE";
	public static String COMMONPOINTRULE_HIGHRES = "HIGHRES";

	public static String RESAMPLING_NN = "NN";
	public static String RESAMPLING_BILINEAR = "BILINEAR";
	public static String RESAMPLING_BIQUADRATIC = "BIQUADRATIC";
	public static String RESAMPLING_CUBIC = "CUBIC";
	public static String RESAMPLING_AVERAGE4 = "AVERAGE4";
	public static String RESAMPLING_AVERAGE16 = "AVERAGE16";

	public static String CBREFERENCE_VALUE = "VALUE";
	public static String CBREFEREBCE_IMAGE = "IMAGE";
	public static String CBREFERENCE_OVERLAP = "OVERLAP";

	/**
	 * Defaults returned by the getters before any setter runs; the string options start as "", not
	 * null.
	 */
	private String vmColorBalance = "";
	private boolean vmFillGap = true;
	private boolean vmIncludeNODATA = false;
	private String vmResampling = "";
	private double vmResamplingTolerance = 0.0;
	private boolean vmResolutionFilter = false;
	private int vmMinStretchValue = 0;
	private int vmMaxStretchValue = 0;
	private double vmMean = 0.0;
	private double vmStandardDeviation = 0.0;
	private String vmCommonPointRule = "";
	private String vmCBReference = "";
	private boolean vmResFilter = false;
	private double vmReferenceValue1 = 0.0;
	private double vmReferenceValue2 = 0.0;
	private String vmElevationParam = "";

	/**
	 * Each setter turns its flag on and nothing turns it off, so setting an option back to its
	 * default still counts as set. Only the flagged options are written by toStrings().
	 */
	private boolean indColorBalance = false;
	/**
	 * Starts true, unlike the others, so FILLGAP counts as set from construction and is always
	 * written by toStrings().
	 */
	private boolean indFillGap = true;
	private boolean indNODATA = false;
	private boolean indResampling = false;
    private boolean indResamplingTolerance = false;
	private boolean indResolutionFilter = false;
	private boolean indMinStretchValue = false;
	private boolean indMaxStretchValue = false;
	private boolean indMean = false;
	private boolean indStandardDeviation = false;
	private boolean indCommonPointRule = false;
	private boolean indCBReference = false;
	private boolean indResFilter = false;
	private boolean indReferenceValue1 = false;
	private boolean indReferenceValue2 = false;
	private boolean indElevationParam = false;


	/**
	 * Get colorbalance.
	 * @return colorbalance as String.
	 */
	public String getColorBalance() 
	{
		return vmColorBalance;
	}

	/**
	 * Has colorbalance been set.
	 * @return true if colorbalance was set.
	 */
	public boolean hasColorBalance()
	{
		return indColorBalance;	
	}

	/**
	 * Set colorbalance.
	 * @param colorbalance the value to set.
	 */
	public void setColorBalance(String colorbalance)
	{
		// The value is stored as given; a null is kept and later appears as "null" in toStrings().
		indColorBalance = true;
		vmColorBalance = colorbalance;
		return;
	}


	/**
	 * Always true, because indFillGap starts true and is never cleared.
	 */
	public boolean hasFillGap()
	{
		return indFillGap;
	}

	/**
	 * Get FILLGAP.
	 * @return FILLGAP as boolean.
	 */
	public boolean getFillGap() 
	{
		return vmFillGap;
	}

	/**
	 * Set FILLGAP.
	 * @param fillgap the value to set.
	 */
	public void setFillGap(boolean fillgap)
	{
		indFillGap = true;
		vmFillGap = fillgap;
		return;
	}


	public boolean hasIncludeNODATA()
	{
		return indNODATA;
	}

	/**
	 * Get IncludeNODATA.
	 * @return IncludeNODATA as boolean.
	 */
	public boolean getIncludeNODATA() 
	{
		return vmIncludeNODATA;
	}

	/**
	 * Set IncludeNODATA.
	 * @param nodata the value to set.
	 */
	public void setIncludeNODATA(boolean nodata)
	{
		indNODATA = true;
		vmIncludeNODATA = nodata;
		return;
	}

	/**
	 * Get ResamplingMode.
	 * @return ResamplingMode as String.
	 */
	public String getResamplingMode() 
	{
		return vmResampling;
	}

	/**
	 * Has ResamplingMode been set.
	 * @return true if ResamplingMode was set.
	 */
	public boolean hasResamplingMode()
	{
		return indResampling;	
	}

	/**
	 * Set ResamplingMode.
	 * @param resample the value to set.
	 */
	public void setResamplingMode(String resample)
	{
		indResampling = true;
		vmResampling = resample;
		return;
	}


	public boolean hasResamplingTolerance()
	{
		return indResamplingTolerance;
	}

	
	/**
	 * Get ResamplingTolerance.
	 * @return ResamplingTolerance as double.
	 */
	public double getResamplingTolerance() 
	{
		return vmResamplingTolerance;
	}

	/**
	 * Set ResamplingTolerance, clamped to the range 0.0 to 0.5.
	 * @param resampleTol the value to set.
	 */
	public void setResamplingTolerance(double resampleTol)
	{
		indResamplingTolerance = true;

		// Clamps to [0.0, 0.5]: -1.0 stores 0.0, 0.7 stores 0.5, 0.3 stores 0.3. NaN fails both
		// comparisons and is stored unchanged.
		if (resampleTol < 0.0)
		{
			vmResamplingTolerance = 0.0;
		}
		else if (resampleTol > 0.5)
		{
			vmResamplingTolerance = 0.5;
		}
		else 
		{
			vmResamplingTolerance = resampleTol;
		}
		return;
	}



	public boolean hasResolutionFilter()
	{
		return indResolutionFilter;
	}

	
	/**
	 * Get ResolutionFilter.
	 * @return ResolutionFilter as boolean.
	 */
	public boolean getApplyResolutionFilter() 
	{
		return vmResolutionFilter;
	}

	/**
	 * Set ResolutionFilter.
	 * @param resolutionfilter the value to set.
	 */
	public void setApplyResolutionFilter(boolean resolutionfilter)
	{
		// Uses vmResolutionFilter, a separate field from vmResFilter behind setResFilter();
		// toStrings() writes them under "resFilter=" and "ResFilter=".
		indResolutionFilter = true;
		vmResolutionFilter = resolutionfilter;
		return;
	}


	/**
	 * Get MIN_STRETCH_VALUE.
	 * @return MinStretchValue as int.
	 */
	public int getMinStretchValue() 
	{
		return vmMinStretchValue;
	}


	/**
	 * Set Min Value Stretching, clamped to the range 0 to 255.
	 * @param minstretchvalue the value to set.
	 */
	public void setMinStretchValue(int minstretchvalue)
	{
		indMinStretchValue = true;

		// Clamps to [0, 255]: -5 stores 0, 300 stores 255. The minimum and maximum are clamped
		// separately, and this class does not require min <= max.
		if (minstretchvalue < 0)
		{
			vmMinStretchValue = 0;
		}
		else if (minstretchvalue > 255)
		{
			vmMinStretchValue = 255;
		}
		else 
		{
			vmMinStretchValue = minstretchvalue;
		}
		return;
	}

	/**
	 * Get Max Value Stretching.
	 * @return Max Value stretching as int.
	 */
	public int getMaxStretchValue() 
	{
		return vmMaxStretchValue;
	}

	/**
	 * Set Max Value Stretching, clamped to the range 0 to 255.
	 * @param maxstretchvalue the value to set.
	 */
	public void setMaxStretchValue(int maxstretchvalue)
	{
		indMaxStretchValue = true;

		// Same [0, 255] clamp as the minimum, with no check against it.
		if (maxstretchvalue < 0)
		{
			vmMaxStretchValue = 0;
		}
		else if (maxstretchvalue > 255)
		{
			vmMaxStretchValue = 255;
		}
		else 
		{
			vmMaxStretchValue = maxstretchvalue;
		}
		return;
	}

	/**
	 * Get Mean.
	 * @return Mean as double.
	 */
	public double getMean() 
	{
		return vmMean;
	}

	/**
	 * Set Mean.
	 * @param mean the value to set.
	 */
	public void setMean(double mean)
	{
		// Mean, standard deviation and the reference values have no has* method; their flags are
		// read only by toStrings().
		indMean = true;
		vmMean = mean;
		return;
	}

	/**
	 * Get Standard Deviation.
	 * @return Standard Deviation as double.
	 */
	public double getStandardDeviation() 
	{
		return vmStandardDeviation;
	}

	/**
	 * Set Standard Deviation.
	 * @param std the value to set.
	 */
	public void setStandardDeviation(double std)
	{
		indStandardDeviation = true;
		vmStandardDeviation = std;
		return;
	}

	/**
	 * Get reference value 1.
	 * @return reference value as double.
	 */
	public double getReferecenValue1() 
	{
		return vmReferenceValue1;
	}

	/**
	 * Set reference value1.
	 * @param value1 the value to set.
	 */
	public void setReferenceValue1(double value1)
	{
		indReferenceValue1 = true;
		vmReferenceValue1 = value1;
		return;
	}


	/**
	 * Get reference value 2.
	 * @return reference value as double.
	 */
	public double getReferecenValue2() 
	{
		return vmReferenceValue2;
	}

	/**
	 * Set reference value2.
	 * @param value2 the value to set.
	 */
	public void setReferenceValue2(double value2)
	{
		indReferenceValue2 = true;
		vmReferenceValue2 = value2;
		return;
	}


	/**
	 * Get common point rule.
	 * @return common point rule as String.
	 */
	public String getCommonPointRule() 
	{
		return vmCommonPointRule;
	}

	/**
	 * have common point rule.
	 * @return true if common point rule was set.
	 */
	public boolean hasCommonPointRule()
	{
		return indCommonPointRule;
	}

	/**
	 * Get elevation param.
	 * @return elevation param as String.
	 */
	public String getVmElevationParam() {
		return vmElevationParam;
	}

	/**
	 * have elevation param.
	 * @return true if elevation param was set.
	 */
	public boolean hasVmElevationParam() {
		return indElevationParam;
	}

	/**
	 * Set elevation param.
	 * @param elevationParam the value to set.
	 */
	public void setVmElevationParam(String elevationParam) {
		indElevationParam = true;
		vmElevationParam = elevationParam;
	}

	/**
	 * Set common point rule.
	 * @param value the common point rule.
	 */
	public void setCommonPointRule(String value)
	{
		indCommonPointRule = true;
		vmCommonPointRule = value;
		return;
	}


	/**
	 * Set colorbalance reference.
	 * @param reference the colorbalance reference.
	 */
	public void setCBReference(String reference)
	{
		indCBReference = true;
		vmCBReference = reference;
		return;
	}

	/**
	 * Get colorbalance reference.
	 * @return colorbalance reference as String.
	 */
	public String getCBReference() 
	{
		return vmCBReference;
	}

	/**
	 * has colorbalance reference.
	 * @return true if colorbalance reference was set.
	 */
	public boolean hasCBReference()
	{
		return indCBReference;
	}


	/**
	 * Get apply resolution filter.
	 * @return apply resolution filter as boolean.
	 */
	public boolean getResFilter() 
	{
		return vmResFilter;
	}

	/**
	 * Set apply resolution filter.
	 * @param value apply resolution filter as boolean.
	 */
	public void setResFilter(boolean value)
	{
		// Independent of setApplyResolutionFilter(), so the two flags can hold different values.
		indResFilter = true;
		vmResFilter = value;
		return;
	}

	/**
	 * Builds space-separated key=value pairs in a fixed order, for example "fillGap=true
	 * resampling=NN mean=1.5". The result is never empty, because the fillGap pair is always
	 * present.
	 */
	public String toStrings()
	{
		String s = "";

		if (indColorBalance)
		{
			// Every pair ends with a space, so there is no need to track whether a pair is the
			// first one.
			s = s + "colorBalance=" + vmColorBalance + " ";
		}
		if (indFillGap)
		{
			s = s + "fillGap=" + vmFillGap + " ";
		}
		if (indNODATA)
		{
			s = s + "nodata=" + vmIncludeNODATA + " ";
		}
		if (indResampling)
		{
			s = s + "resampling=" + vmResampling + " ";
		}
        if (indResamplingTolerance)
        {
            s = s + "resamplingTolerance=" + vmResamplingTolerance + " ";
        }
		if (indResolutionFilter)
		{
			s = s + "resFilter=" + vmResolutionFilter + " ";
		}
		if (indMinStretchValue)
		{
			s = s + "minVal=" + vmMinStretchValue + " ";
		}
		if (indMaxStretchValue)
		{
			s = s + "maxVal=" + vmMaxStretchValue + " ";
		}
		if (indMean)
		{
			s = s + "mean=" + vmMean + " ";
		}
		if (indStandardDeviation)
		{
			s = s + "std=" + vmStandardDeviation + " ";
		}
		if (indCommonPointRule)
		{
			s = s + "commonPointRule=" + vmCommonPointRule + " ";
		}
		if (indCBReference)
		{
			s = s + "CBReference=" + vmCBReference + " ";
		}
		if (indReferenceValue1)
		{
			s = s + "referenceValue1=" + vmReferenceValue1 + " ";
		}
		if (indReferenceValue2)
		{
			s = s + "referenceValue2=" + vmReferenceValue2 + " ";
		}
		if (indResFilter)
		{
			s = s + "ResFilter=" + vmResFilter + " ";
		}
        if (indElevationParam)
        {
            s = s + "elevationParam=" + vmElevationParam + " ";
        }
		// Removes the trailing space left by the last pair.
		return s.trim();
	}

}
