package oracle.analysis.relational;

import oracle.schema.analysis.log.AnalysisLogger;

/**
 * Opens one more connection for the pool of a schema analysis, in the background.
 */
public class GenerateConnection extends Thread
{
	private SchemaBrowseData data;

	public GenerateConnection(SchemaBrowseData data)
	{
		this.data = data;
		setName("GenerateConnection");
		// As a daemon, a connection still being opened does not keep the JVM running.
		setDaemon(true);
	}

	public void run()
	{
		try
		{
			data.generateAndAddConnectionToPool();
		}
		catch (Exception e)
		{
			// A failure is only logged, and no connection is added.
			AnalysisLogger.log("Cannot open a pool connection: " + e.getMessage());
		}
	}
}
