/*
 * Prints a "SHOW JAVA" report of the running JVM and host: Java and OS system properties, heap
 * usage, SQL_HOME, the HTTP proxy settings when set, and a classpath listing built from jar
 * manifests. Text is written through the ScriptRunnerContext, and most lines pass through print(),
 * which wraps them to the current script.runner.setlinesize width. No database connection is used.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.show;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.ScriptUtils;
import oracle.dbtools.raptor.newscriptrunner.restricted.Restricted;

@Restricted(level=Restricted.Level.R4)
public class ShowJava implements IShowCommand {

    @Override
    public String[] getShowAliases() {
        // The only alias this show handler answers to.
        return new String[]{"java"};
    }

	private void print(ScriptRunnerContext ctx, String val) {
    	// Each value goes through ScriptUtils.wordwrapNotXml, with the current setlinesize
    	// property as the width.
    	ctx.write(ScriptUtils.wordwrapNotXml(1,(Integer) ctx.getProperty("script.runner.setlinesize"), new StringBuffer(val)).toString());
	}

	@Override
	public boolean handleShow(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
		// Eleven dashes, the length of the "Java Detail" heading written below.
		String pad = new String(new char[11]).replace('\0', '-');
		ctx.write("Java Detail\n" + pad + "\n");
		print(ctx,"java.home= " + System.getProperty("java.home") + "\n");
		print(ctx,"java.vendor= " + System.getProperty("java.vendor") + "\n");
		print(ctx,"java.vendor.url= " + System.getProperty("java.vendor.url") + "\n");
		print(ctx,"java.version= " + System.getProperty("java.version") + "\n");
		int ls = (int) ctx.getProperty("script.runner.setlinesize");
		// From here on, the separator is as wide as the line size, for example 80 dashes when
		// linesize is 80.
		pad = new String(new char[ls]).replace('\0', '-');
		ctx.write(pad + "\n");
		print(ctx,"os.arch= " + System.getProperty("os.arch") + "\n");
		print(ctx,"os.name= " + System.getProperty("os.name") + "\n");
		print(ctx,"os.version= " + System.getProperty("os.version") + "\n");
		print(ctx,"path.separator= " + System.getProperty("path.separator") + "\n");
		print(ctx,"file.separator= " + System.getProperty("file.separator") + "\n");
		print(ctx,"line.separator= " + System.getProperty("line.separator") + "\n");
		print(ctx,"user.dir= " + System.getProperty("user.dir") + "\n");
		print(ctx,"user.home= " + System.getProperty("user.home") + "\n");
		print(ctx,"user.name= " + System.getProperty("user.name") + "\n");
		print(ctx,"user.language= " + System.getProperty("user.language") + "\n");
		print(ctx,"user.region= " + System.getProperty("user.region") + "\n");
		print(ctx,"file.encoding= " + System.getProperty("file.encoding") + "\n");

    	Runtime runtime = Runtime.getRuntime();
    	long totalMemory = runtime.totalMemory();
    	long freeMemory = runtime.freeMemory();
    	// Used heap is total minus free, in MiB; with 256 MiB total and 100 MiB free this prints
    	// 156.0.
    	double usedMemory = (totalMemory - freeMemory) / (1024.0 * 1024.0);

    	long maxMemory = Runtime.getRuntime().maxMemory();
    	double memory = maxMemory / (1024.0 * 1024.0);
    	// The pattern groups thousands and keeps one decimal, so 1234.56 is shown as 1,234.6.
    	NumberFormat f = new DecimalFormat("###,##0.0");
		print(ctx,"Used memory: " + f.format(usedMemory) + "MB"+"\n");
		print(ctx,"Max available memory: " + f.format(memory) + "MB"+"\n");
		ctx.write(pad + "\n");
		String sqlhome = System.getenv("SQL_HOME");
		print(ctx,"SQL_HOME="+sqlhome+"\n");
		// The proxy block is shown only when the host property is set and non-empty; the port is
		// printed as stored, even if null.
		if (ctx.getProperty("script.runner.hhtp.proxy.host") != null && !ctx.getProperty("script.runner.hhtp.proxy.host").equals("")) {
			ctx.write(pad + "\n");
			print(ctx,"proxy host="+ctx.getProperty("script.runner.hhtp.proxy.host")+"\n");
			print(ctx,"proxy port="+ctx.getProperty("script.runner.hhtp.proxy.port")+"\n");
			ctx.write(pad + "\n");
		}
    	StringBuilder sb = new StringBuilder();
    	sb.append("Classpath"+"\n");
        String cp = System.getProperty("java.class.path");
        String[] arr = cp.split(File.pathSeparator);
        for(String s : arr){
        	try {
        		// Classpath entries whose path contains the Java version string are skipped, and
        		// no entry is read at all unless SQL_HOME is set.
        		if (!s.contains(System.getProperty("java.version")) && sqlhome != null) {
        			try (FileInputStream fis = new FileInputStream(s);
        					JarInputStream jis = new JarInputStream(fis)) {
        				Manifest manifest = jis.getManifest();
        				// Entries that have no manifest add nothing. For the others, the names of
        				// per-entry manifest sections ending in ".jar" are appended, followed by
        				// the entry path itself.
        				if (manifest != null) {
        					Map<String,Attributes> entries = manifest.getEntries();
        					Set<Entry<String,Attributes>> es = entries.entrySet();
        					Iterator<Entry<String,Attributes>> it = es.iterator();
        					while(it.hasNext()) {
        						Entry<String,Attributes> item = it.next();
        						String sa = item.getKey();
        						if (sa != null && sa.endsWith(".jar")) {
        							sb.append(item.getKey());
        						}
        					}
        					sb.append(s + "\n");
        				}
        			}
        		}
        	} catch (IOException|java.lang.NullPointerException e) {
        		if (e instanceof java.lang.NullPointerException) ctx.write(e.getMessage()+"NPE");
        	}
        	
        }
		print(ctx,sb.toString()+"\n");
		
		ctx.write(pad+"\n");
		// Ends with the raw SQL_HOME value, which prints as "null" when the variable is unset.
		ctx.write(System.getenv("SQL_HOME")+"\n");
		return true;
	}
	
	@Override
	public boolean needsDatabase() {
		// The report reads only JVM and environment state, so it can run without a connection.
		return false;
	}

	@Override
	public boolean inShowAll() {
		return false;
	}
}
