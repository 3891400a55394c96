/*
 * Runs one gdal_translate child process for a single source-to-destination copy and exposes its
 * progress for polling. The constructor fixes the argument list and addCreateOption appends -co
 * pairs to it. copy must come last, because it hands that list to ProcessBuilder. During copy, one
 * thread parses standard output into the progress fields and another collects standard error,
 * which becomes the exception message if the process exits with a nonzero code.
 */
package oracle.spatial.georaster.tools.etl.gdal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import oracle.spatial.georaster.util.ConnectionParameters;

public class GDALProcessBatchCommand implements BatchCommandInterface {
	private ConnectionParameters connParams;
	private List<String> paramList = new ArrayList<>();
	private int progress = 0;
	private String progressDescription = "0%";

	public GDALProcessBatchCommand(ConnectionParameters connParams, String source, String outFormat, String des) {
		this.connParams = connParams;
		// The arguments run gdal_translate, -of, outFormat, source, des, and create options follow
		// the destination, for example: gdal_translate -of F src dst -co opt1.
		Collections.addAll(paramList, "gdal_translate", "-of", outFormat, source, des);
	}

	public void addCreateOption(String paramValue) {
		// Null or empty values add nothing, so a -co flag is never passed without a value.
		if (paramValue == null || paramValue.isEmpty())
			return;
		paramList.add("-co");
		paramList.add(paramValue);
	}

	private void setProgress(int value) {
		progress = value;
	}

	private void setProgressDescription(String desc) {
		progressDescription = desc;
	}

	public int getProgress() {
		return progress;
	}

	public String getProgressDescription() {
		return progressDescription;
	}

	public Boolean copy() throws Exception {
		ProcessBuilder processBuilder = new ProcessBuilder(paramList);
		Map<String, String> env = processBuilder.environment();
		// Only wallet connections set TNS_ADMIN in the child's environment, pointing it at the
		// wallet directory. Other parameter types leave the inherited environment unchanged.
		if (connParams instanceof ConnectionParameters.WalletConnection)
			env.put("TNS_ADMIN", ((ConnectionParameters.WalletConnection) connParams).getWalletDirectory());
		final Process process;
		Thread readThread = null;
		int ret = -1;
		try {
			process = processBuilder.start();
			readThread = new Thread(new Runnable() {
				@Override
				public void run() {
					String result = "";
					int flag = 0;
					try (InputStream is = process.getInputStream()) {
						int c = 0;
						// Reads standard output one byte at a time, casts each byte to a char and
						// keeps all the text seen so far in result.
						while ((c = is.read()) != -1) {
							result += (char) c;
							// Skip the header line, then take the last dot-separated number as the progress
							if (flag == 0) {
								if (result.startsWith("Input file size is ") && result.indexOf('\n') > -1) {
									result = result.substring(result.indexOf('\n') + 1);
									flag = 1;
								}
							} else {
								// Example: after the header, the text 0...10...20 splits into 0,
								// two empty pieces, 10, two empty pieces and 20, so progress
								// becomes 20. A trailing dot adds only an empty last piece, which
								// split drops, so 0...10. still gives 10. A last piece that is not
								// a number counts as 100.
								String[] strs = result.trim().split("\\.");
								int tempProgress;
								try {
									tempProgress = Integer.parseInt(strs[strs.length - 1]);
								} catch (Exception e) {
									tempProgress = 100;
								}
								// Values of 9 and below are not published, so progress keeps its
								// earlier value until a two-digit number appears.
								if (tempProgress > 9) {
									setProgress(tempProgress);
									setProgressDescription(tempProgress + "%");
								}
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}, "Progress thread");
			readThread.start();
			final StringBuilder sb = new StringBuilder();
			Thread errThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try (Reader reader = new BufferedReader(
							new InputStreamReader(process.getErrorStream(), Charset.forName(StandardCharsets.UTF_8.name())))) {
						int c = 0;
						while ((c = reader.read()) != -1) {
							sb.append((char) c);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}, "Error thread");
			errThread.start();
			ret = process.waitFor();
			// Joining the error thread after waitFor ensures that sb holds all of standard error
			// before it is read.
			errThread.join();
			// Standard error is read while the process runs, and its whole text becomes
			// the exception message.
			if (ret != 0) {
				throw new RuntimeException(sb.toString().trim());
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
			// The interrupt flag is restored before the InterruptedException is rethrown, so
			// callers further up can still see it.
			throw e;
		} finally {
			if (readThread != null)
				readThread.interrupt();
			// This finally block runs on success and on failure: it interrupts the output thread
			// and forces progress to 100, so a poller sees 100 even when copy threw.
			setProgress(100);
		}
		// Reached only when the exit code is 0; every failure leaves by an exception.
		return true;
	}
}
