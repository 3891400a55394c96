package oracle.analysis.relational;

import java.util.ArrayList;

import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.util.BloomFilter;

/**
 * Loads the values of every PK candidate into one Bloom filter, the candidate's index in data.pk
 * being its location. The loading is shared by BloomLoadPKThreadPoolSize workers.
 */
public class LoadAllPKColumnsToBloomFilter
{
	private SchemaBrowseData data;

	public LoadAllPKColumnsToBloomFilter(SchemaBrowseData data)
	{
		this.data = data;
	}

	public BloomFilter loadAllPKColumnsToBloomFilter()
	{
		long members = 0;
		for (int pKId = 0; pKId < data.PKColumnCount; pKId++)
		{
			if (data.pk[pKId] != null)
			{
				long cd = data.getCD(data.pk[pKId].PKColumnName, data.pk[pKId].PKTableName);
				// A candidate with no distinct count still counts as one member, so the filter is
				// never sized for zero. For example, counts 100, 0 and 50 give 151.
				members += cd > 0 ? cd : 1;
			}
		}
		BloomFilter bf = new BloomFilter(data.PKColumnCount, members);
		data.pkIndex.set(data.PKColumnCount);

		ArrayList<LoadPKColumnToBloomFilter> loaders = new ArrayList<>();
		for (int i = 0; i < SchemaBrowseData.BloomLoadPKThreadPoolSize; i++)
		{
			LoadPKColumnToBloomFilter loader = new LoadPKColumnToBloomFilter(data, bf);
			// With a single connection the workers run one after the other in this thread.
			if (data.isSingleConnection())
			{
				loader.run();
			}
			else
			{
				loader.start();
				loaders.add(loader);
			}
		}
		for (LoadPKColumnToBloomFilter loader : loaders)
		{
			try
			{
				// An interrupted wait is only logged, so that worker may still be loading when bf
				// is returned.
				loader.join();
			}
			catch (InterruptedException e)
			{
				AnalysisLogger.logError(e.getMessage());
			}
		}
		AnalysisLogger.log("Loaded " + data.columnLoaded.get() + " PK columns to the bloom filter");
		return bf;
	}
}
