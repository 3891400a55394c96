/*
 * Decides whether a table held in AutoCubeData forms a date dimension and, if it does, rebuilds
 * its generation chain. The constructor derives inclusive count-distinct ranges for week, month,
 * quarter and year. It starts from a base cardinality and from the median gap between the values
 * of a matching DATE column. Each column is then typed by majority votes over count distinct,
 * header substrings and its date-format attributes. getAllGens keeps the best-graded column per
 * level in dateId..yearId, putGensInGen links those ids into a lowest-first chain through o2m, and
 * mergeGenToAutoCubeData writes the chain and its attribute columns into slot 1 of autoCubeData.
 * The ranges must exist before any classification, and the level ids must be filled before
 * putGensInGen reads them; reAnalyzeForDateDim runs that sequence and returns whether the table
 * fit.
 */
package oracle.schema.analysis.core;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.semanticTypes.ColumnDataAttribute;
import oracle.schema.analysis.util.GlobalEnv;
import oracle.schema.analysis.util.WordDistance;

public class AutoCubeDateDim {
	/**
	 * Shared with every test below; the constructor reads PKColumnId, uniqCount and getNr from it,
	 * so it must be set before baseCd is computed.
	 */
	AutoCubeData autoCubeData = null;
	/**
	 * Read once per instance from GlobalEnv; gradeForGen uses it to flip the weights between
	 * name-like headers (such as "_name", "_desc") and key-like headers (such as "_id", "_sk").
	 */
	boolean preferName = GlobalEnv.getBoolean("preferNames");;

	// here we list pairs of name and corresponding type
	// when looking for a column with the specified type, we assume column name contains the specified name
	private final static ArrayList<HintDatePair> namesContainsList = 
			new ArrayList<HintDatePair>(Arrays.asList(new HintDatePair[] {
					new HintDatePair("date", DateColumnType.DateRelated),
					new HintDatePair("day", DateColumnType.DateRelated),
					new HintDatePair("day", DateColumnType.DaysInWeekRelated),
					new HintDatePair("name", DateColumnType.DaysInWeekRelated),
					new HintDatePair("week", DateColumnType.WeekRelated),
					new HintDatePair("month", DateColumnType.MonthRelated),
					new HintDatePair("month", DateColumnType.MonthsInYearRelated),
					new HintDatePair("quarter", DateColumnType.QuarterRelated),
					new HintDatePair("qtr", DateColumnType.QuarterRelated),
					new HintDatePair("qter", DateColumnType.QuarterRelated),
					new HintDatePair("quarter", DateColumnType.QuartersInYearRelated),
					new HintDatePair("qtr", DateColumnType.QuartersInYearRelated),
					new HintDatePair("qter", DateColumnType.QuartersInYearRelated),
					new HintDatePair("hour", DateColumnType.HourRelated),
					new HintDatePair("minute", DateColumnType.MinuteRelated),
					new HintDatePair("second", DateColumnType.SecondRelated),
					new HintDatePair("timestamp", DateColumnType.TimeStampRelated),
					new HintDatePair("half_year", DateColumnType.HalfYearRelated),
					new HintDatePair("year", DateColumnType.YearRelated),
					new HintDatePair("time", DateColumnType.TimeRelated),
	}));

	/**
	 * getTypeOfDateDimColumn assigns exactly one of these to a column; unKnown is the fallback
	 * when no test passes. The *InYear and DaysIn* values describe cyclic columns that mayRelateTo
	 * lets hang under a level column.
	 */
	public enum DateColumnType {TimeStampRelated, DateRelated, WeekRelated, MonthRelated, QuarterRelated, YearRelated, 
		DaysInWeekRelated, DaysInMonthRelated, WeeksInYearRelated, MonthsInYearRelated, QuartersInYearRelated, 
		TimeRelated, HourRelated, MinuteRelated, MinuteInHourRelated, SecondRelated, HalfYearRelated, unKnown};

		/**
		 * Cardinality of the finest level: the count distinct of the primary key when it is a
		 * single column, otherwise the table's row count.
		 */
		private int baseCd = 0;
		/**
		 * Each Top/Bot pair is an inclusive range of count distinct that the matching
		 * isXxxRelatedByCountDistinct accepts. Setting Top below Bot makes the range empty, so
		 * that level can then never win the count-distinct vote.
		 */
		private int weekTop = 0;
		private int weekBot = 0;
		private int monthTop = 0;
		private int monthBot = 0;
		private int quarterTop = 0;
		private int quarterBot = 0;
		private int yearTop = 0;
		private int yearBot = 0;
		/**
		 * 86,400,000 ms, which still fits in int arithmetic before being widened to long;
		 * checkBaseLevel multiplies it to build its day bands.
		 */
		private static final long milisInDay = 1000 * 3600 * 24;
		/**
		 * daysInWeek, daysInMonthTop and quartersInYear feed the constructor's range arithmetic.
		 */
		private static final int daysInWeek = 7;
		private static final int daysInMonthTop = 31;
		private static final int daysInMonthBot = 28;
		private static final int weeksInYearBot = 52;
		private static final int weeksInYearTop = 53;
		private static final int monthsInYear = 12;
		private static final int quartersInYear = 4;
		private static final int minutesInHour = 60;
		private static final int hoursInDay = 24;
		private static final int secondsInMinute = 60;
		/**
		 * checkBaseLevel only ever yields Day, Month, Quarter or Year.
		 */
		private enum GenerationLevel {Minute, Hour, Day, Week, Month, Quarter, HalfYear, Year};

		/**
		 * Column id chosen for each level, with 0 meaning none yet. getAllGens fills them,
		 * putGensInGen chains them, and gradeCommonNames reads whatever has been chosen so far.
		 */
		private int dateId = 0;
		private int weekId = 0;
		private int monthId = 0;
		private int quarterId = 0;
		private int yearId = 0;
		private GenerationLevel baseLevel;

		/**
		 * Worked example for a daily table with baseCd = 365: week 52..54, month 11..13, quarter
		 * 3..6, year 0..3. A year column with one or two distinct values therefore passes the
		 * count test.
		 */
		AutoCubeDateDim(AutoCubeData autoCubeData) {
			this.autoCubeData = autoCubeData;
			// A composite key has no single column whose count distinct can stand for the base
			// level, so the row count is used instead.
			if (autoCubeData.PKColumnId.length == 1) {
				baseCd = autoCubeData.uniqCount[autoCubeData.PKColumnId[0]];
			} else {
				baseCd = (int) autoCubeData.getNr();
			}
			// Must follow the baseCd assignment, because checkBaseLevel looks for a DATE column
			// whose count distinct equals baseCd.
			baseLevel = checkBaseLevel(baseCd);
			// The ceiling of baseCd/7 plus one week of slack on top, and the floor of baseCd/7
			// below.
			weekTop = (baseCd + daysInWeek - 1) / daysInWeek + 1;
			weekBot = baseCd / daysInWeek;
			monthTop = (baseCd + 29) / 30;
			monthBot = baseCd / daysInMonthTop;
			// When rows are already monthly, baseCd counts months, so the month range becomes ±3%
			// of it (120 gives 116..123). The week range is emptied because weekTop falls below
			// weekBot.
			if (baseLevel == GenerationLevel.Month) {
				monthTop = (int) (baseCd * 1.03);
				monthBot = (int) (baseCd * 0.97);
				weekTop = weekBot-1;
			}
			// Derived from the month range after any Month override. For Month base 120 this gives
			// (123+2)/3+1 = 42 and 116/3 = 38.
			quarterTop = (monthTop + 2) / 3 + 1;
			quarterBot = monthBot / 3;
			// Quarterly rows: baseCd counts quarters, so the quarter range is ±3% of it, and both
			// the month and week ranges are emptied.
			if (baseLevel == GenerationLevel.Quarter) {
				quarterTop = (int) (baseCd * 1.03);
				quarterBot = (int) (baseCd * 0.97);
				monthTop = monthBot-1;
				weekTop = weekBot - 1;
			}
			// For the daily example, quarter 3..6 gives yearTop (6+3)/4+1 = 3 and yearBot 3/4 = 0.
			yearTop = (quarterTop + 3) / quartersInYear + 1;
			yearBot = quarterBot / quartersInYear;
			// Yearly rows: baseCd counts years, and every finer range is emptied, so only the year
			// count test can pass.
			if (baseLevel == GenerationLevel.Year) {
				yearTop = (int) (baseCd * 1.03);
				yearBot = (int) (baseCd * 0.97);
				quarterTop = quarterBot - 1;
				monthTop = monthBot - 1;
				weekTop = weekBot - 1;
			}
		}

		/**
		 * Defaults to Day. Scans columns 1..nf for the first one that has count distinct equal to
		 * baseCd and column type "DATE", measures its median step, and stops at that column even
		 * if the step fits no band.
		 */
		private GenerationLevel checkBaseLevel(int baseCd) {
			GenerationLevel level = GenerationLevel.Day;
			// TODO Need to check if more then one,
			//   here we find first one that is date
			//    then we estmate if the median step is month or quartrer
			for (int cId=1; cId <= autoCubeData.nf; cId++) {
				// Only a column as fine-grained as the base level can reveal the base step.
				if (autoCubeData.uniqCount[cId] != baseCd)
					continue;
				if (!autoCubeData.getColumnType(cId).equals("DATE"))
					continue;
				long step = getTimeStepFromData(cId);
				// Bands with some tolerance: 28–31 days for a month, 84–93 for a quarter, 336–372
				// for a year. A median gap of 60 days fits none of them and leaves Day.
				if (step >= 28 * milisInDay && step <= 31 * milisInDay) {
					level = GenerationLevel.Month;
				} else if (step >= 84 * milisInDay && step <= 93 * milisInDay) {
					level = GenerationLevel.Quarter;
				} else if (step >= 336 * milisInDay && step <= 372 * milisInDay) {
					level = GenerationLevel.Year;
				}
				break;
			}
			return level;
		}

		/**
		 * Returns the median gap in milliseconds between the parsed distinct values of column cId.
		 * It falls back to one day when the pattern is rejected or fewer than two values parse,
		 * which makes checkBaseLevel keep Day.
		 */
		private long getTimeStepFromData(int cId) {
			ColumnDataAttribute cda = autoCubeData.tableFormatScanner.saxExcelAnalysis.getColumnDatatAttribute(cId);
			String fmt = cda.getCDDF();
			// Rewrites the stored format tokens into SimpleDateFormat letters: HH24 to HH, YYYY to
			// yyyy, DD to dd, and MI to mm (minutes). "MM" is left as is, which SimpleDateFormat
			// reads as month.
			fmt = fmt.replace("HH24", "HH");
			fmt = fmt.replace("YYYY", "yyyy");
			fmt = fmt.replace("DD", "dd");
			fmt = fmt.replace("MI", "mm");
			System.out.println(fmt);
			SimpleDateFormat df = null;
			try {
				// SimpleDateFormat throws IllegalArgumentException on an unknown pattern letter;
				// that case returns the one-day default.
				df = new SimpleDateFormat(fmt);
			} catch (Exception e) {
				e.printStackTrace();
				return milisInDay;
			}
			long milis = 0;
			ArrayList<Long> arr = new ArrayList<>(); 
			// keySet holds each distinct value once; values that fail to parse are skipped and
			// only printed.
			for (String val : autoCubeData.columnsValues[cId].keySet()) {
				Date d = null;
				try {
					d = df.parse(val);
					milis = d.getTime();
					arr.add(milis);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			// at least two dates are needed to measure a step
			if (arr.size() < 2) {
				return milisInDay;
			}
			// After sorting, each slot i-1 is overwritten with arr[i]-arr[i-1]. Reading arr[i]
			// before it is overwritten is fine, because slot i only changes in the next iteration.
			// The last slot still holds a raw timestamp and is removed below.
			Collections.sort(arr);
			for (int i=1; i<arr.size(); i++) {
				milis = arr.get(i-1);
				arr.set(i-1, arr.get(i)-milis);
			}
			// Example: days 0, 31, 59, 90 give gaps 31, 28, 31, which sort to 28, 31, 31.
			arr.remove(arr.size()-1);
			Collections.sort(arr);
			// Takes the upper median for an even count. In the example index 1 holds 31 days, so
			// checkBaseLevel chooses Month.
			long half = arr.get(arr.size()/2);
			return half;
		}

		/**
		 * <p>finds date dimension inside data loaded into SaxExcelAnalysis</p>
		 * 
		 * @return true if found
		 */
		boolean reAnalyzeForDateDim() {
			// loop on columns
			// test if OVA is data, week, month, quarter, year
			//    test count_distinct, name, type
			AnalysisLogger.log("Table: " + autoCubeData.getTableName());
			// Logging only: every test is evaluated independently here, so one column can show
			// several flags, while getTypeOfDateDimColumn later keeps only the first match in its
			// priority order.
			for (int cId=1; cId<=autoCubeData.nf; cId++) {
				String type = "";
				// A single-column key is tagged isPK and a two-column key isCPK; a key of any
				// other length gets no tag.
				if (autoCubeData.PKColumnId.length == 1 && cId == autoCubeData.PKColumnId[0]) {
					type = " isPK";
				} else if (autoCubeData.PKColumnId.length == 2 
						&& (cId == autoCubeData.PKColumnId[0] || cId == autoCubeData.PKColumnId[1])) {
					type = " isCPK";
				}
				if (isDateRelated(cId)) {
					type += " isDateRelated";
				}
				if (isWeekRelated(cId)) {
					type += " isWeekRelated";
				}
				if (isMonthRelated(cId)) {
					type += " isMonthRelated";
				}
				if (isQuarterRelated(cId)) {
					type += " isQuarterRelated";
				}
				if (isYearRelated(cId)) {
					type += " isYearRelated";
				}
				if (isDaysInWeekRelated(cId)) {
					type += " isDaysInWeekRelated";
				}
				if (isDaysInMonthRelated(cId)) {
					type += " isDaysInMonthRelated";
				}
				if (isWeeksInYearRelated(cId)) {
					type += " isWeeksInYearRelated";
				}
				if (isMonthsInYearRelated(cId)) {
					type += " isMonthsInYearRelated";
				}
				if (isQuartersInYearRelated(cId)) {
					type += " isQuartersInYearRelated";
				}
				if (isTimeStampRelated(cId)) {
					type += " isTimeStampRelated";
				}
				if (isHourRelated(cId)) {
					type += " isHourRelated";
				}
				if (isMinuteRelated(cId)) {
					type += " isMinuteRelated";
				}
				if (isSecondRelated(cId)) {
					type += " isSecondRelated";
				}
				if (isHalfYearRelated(cId)) {
					type += " isHalfYearRelated";
				}
				// The trailing number is the column's count distinct, the value that the
				// count-distinct votes compare against the ranges.
				type += "(" + autoCubeData.uniqCount[cId] + ")";
				AnalysisLogger.log("Column("+cId+") " + autoCubeData.headerText.get(cId) + type);
			}
			// The boolean result comes solely from the generation step; the loop above changes no
			// state.
			return reAnalyzeForDateDimGens();
		}

		/**
		 * The order is required: putGensInGen reads the level ids that getAllGens fills.
		 */
		private boolean reAnalyzeForDateDimGens() {
			getAllGens();// fills dateId, weekId, monthId, quarterId, yearId
			ArrayList<Integer> gen = putGensInGen();//based on o2m builds a list of genIds
			// The chain is rejected if it is null, has one element or fewer, or is more than two
			// shorter than the current slot-1 chain. With 5 old generations, a 3-element chain is
			// accepted and a 2-element chain is rejected.
			int oldSize = autoCubeData.dimGenColumns.get(1).size();
			if (gen == null || gen.size() < oldSize - 2 || gen.size() <= 1) {
				AnalysisLogger.log(autoCubeData.getTableName() + " did not match standard date template"); 
				// Failure leaves dimGenColumns and attr untouched and only sets this flag.
				autoCubeData.wasAnalyzedForDateDimAndFailed = true;
				return false;			
			} else {
				//over-write gen and attr in autoCubeData
				mergeGenToAutoCubeData(gen);
				return true;
			}
		}

		/**
		 * <p>over-write gen and attr in autoCubeData</p>
		 * <p>check all aliasses to ensure only one Prime is choosen</p>
		 * 
		 * @param gen is ArrayList with the list of all appropriate generations AutoCubeData will use
		 */
		private void mergeGenToAutoCubeData(ArrayList<Integer> gen) {
			// Attribute column ids, in the order they are attached, become the new slot-1 attr
			// list.
			ArrayList<Integer> att = new ArrayList<>();
			// Indexed by column id 1..nf, hence nf+1 slots; it keeps each column attached to at
			// most one generation.
			boolean[] assigned = new boolean[autoCubeData.nf+1]; 
			// Walks from the last, coarsest generation down to the first, so a column that fits
			// several generations attaches to the highest one it qualifies for.
			for (int g=gen.size()-1; g>=0; g--) {
				int gId = gen.get(g);
				// A nonzero wasAlias[gId] means gId pointed at another column. gId is promoted to
				// be the primary of that group. Example: wasAlias[3]=2 and wasAlias[7]=2 with
				// gId=3 become wasAlias[7]=3, wasAlias[3]=0 and wasAlias[2]=3.
				if (autoCubeData.wasAlias[gId] != 0){
					// 1. remove gId from participating in aliases
					int oldGId = autoCubeData.wasAlias[gId];
					for (int cId=1; cId <= autoCubeData.nf; cId++) {
						if (autoCubeData.wasAlias[cId] == oldGId && cId != gId) {
							autoCubeData.wasAlias[cId] = gId;
						}
					}
					// 2. chain gId to the rest.
					autoCubeData.wasAlias[gId] = 0;
					autoCubeData.wasAlias[oldGId] = gId;
				}
				assigned[gId] = true;
				// Generation columns carry attribute 0; assigned[gId] keeps the loop below from
				// attaching gId to itself.
				autoCubeData.attribute[gId] = 0;
				for (int cId=1; cId<=autoCubeData.nf; cId++) {
					// A column attaches when it is not yet taken, not marked for removal, not a
					// generation itself, has no o2m from gId to it, and has a type that
					// mayRelateTo accepts under gId.
					if (!assigned[cId] && !autoCubeData.remove[cId]
					   && !gen.contains(cId) && o2mOro2o(cId, gId) && mayRelateTo(cId, gId)) {
						assigned[cId] = true;
						autoCubeData.attribute[cId] = gId;
						att.add(cId);
					}
				}
				autoCubeData.attribute[gId] = 0;
			}
			// update autoCubeData
			
			autoCubeData.dimGenColumns.set(1, gen);
			autoCubeData.attr.set(1, att);
		}

		/**
		 * Permissive by design of the checks: an unknown type on either side, equal types, or a
		 * level with its matching in-year cycle (week/weeks-in-year, month/months-in-year,
		 * quarter/quarters-in-year) all relate. A day-of-week column therefore can attach under
		 * the single PK but not under a month column.
		 */
		private boolean mayRelateTo(int cId, int gId) {
			DateColumnType cType = getTypeOfDateDimColumn(cId);
			DateColumnType gType = getTypeOfDateDimColumn(gId);
			if (cType == DateColumnType.unKnown || gType == DateColumnType.unKnown) {
				return true;
			}
			if (cType == gType) {
				return true;
			}
			if (gType == DateColumnType.WeekRelated && cType == DateColumnType.WeeksInYearRelated) {
				return true;
			}
			if (gType == DateColumnType.MonthRelated && cType == DateColumnType.MonthsInYearRelated) {
				return true;
			}
			if (gType == DateColumnType.QuarterRelated && cType == DateColumnType.QuartersInYearRelated) {
				return true;
			}
			// The single primary key, typed DateRelated, accepts attributes of any date type.
			if (autoCubeData.PKColumnId.length == 1 &&  gId == autoCubeData.PKColumnId[0]) {
				return true;
			}
			return false;
		}

		/**
		 * <p>based on o2m builds a list of genIds</p>
		 * 
		 * @return the list of generation column ids, lowest generation first
		 */
		private ArrayList<Integer> putGensInGen() {
			// Built lowest level first. A finer level is added only when o2m[coarser][finer]
			// holds, so levels that do not nest are left out of the chain.
			ArrayList<Integer> gen = new ArrayList<>();
			if (autoCubeData.PKColumnId.length == 1) {
				gen.add(autoCubeData.PKColumnId[0]);
			}
			// Under a year column the code tries quarter first, then month, then week. A date
			// column is added only beneath the month or week it nests in.
			if (yearId > 0) {
				// A quarter is also accepted when extreme[yearId] is set and the quarter nests a
				// month, even without o2m from year to quarter.
				if (quarterId > 0  && (autoCubeData.o2m[yearId][quarterId] 
						|| (autoCubeData.extreme[yearId] && monthId > 0 && autoCubeData.o2m[quarterId][monthId]))) {
					// If the month does not nest under the quarter, both month and date are
					// skipped and the chain goes from the PK straight to the quarter.
					if (monthId > 0  && autoCubeData.o2m[quarterId][monthId]) {
						if (dateId > 0 && autoCubeData.o2m[monthId][dateId])
							gen.add(dateId);
						gen.add(monthId);
					} 
					gen.add(quarterId);
				} else if (monthId > 0 && autoCubeData.o2m[yearId][monthId]) {
					if (dateId > 0 && autoCubeData.o2m[monthId][dateId])
						gen.add(dateId);
					gen.add(monthId);
				} else if (weekId > 0 && autoCubeData.o2m[yearId][weekId]) {
					if (dateId > 0 && autoCubeData.o2m[weekId][dateId])
						gen.add(dateId);
					gen.add(weekId);
				}
				// The year is appended in this branch even when no finer level linked to it.
				gen.add(yearId);
			} else if (quarterId > 0) {
				if (monthId > 0  && autoCubeData.o2m[quarterId][monthId]) {
					if (dateId > 0 && autoCubeData.o2m[monthId][dateId])
						gen.add(dateId);
					gen.add(monthId);
				} 
				gen.add(quarterId);
			} else if (monthId > 0) {
				if (dateId > 0 && autoCubeData.o2m[monthId][dateId])
					gen.add(dateId);
				gen.add(monthId);
			} else if (weekId > 0) {
				if (dateId > 0 && autoCubeData.o2m[weekId][dateId])
					gen.add(dateId);
				gen.add(weekId);
			}
			// The single PK is always typed DateRelated, so it can be both gen[0] and dateId. Up
			// to two leading entries with the same count distinct as their successor are dropped.
			// Example: [pk 365, date 365, month 12, year 1] becomes [date, month, year].
			if (gen.size() > 1 && autoCubeData.uniqCount[gen.get(1)] == autoCubeData.uniqCount[gen.get(0)]) {
				gen.remove(0);
				if (gen.size() > 1 && autoCubeData.uniqCount[gen.get(1)] == autoCubeData.uniqCount[gen.get(0)]) {
					gen.remove(0);
				}
			}
			return gen;
		}

		/**
		 * False whenever o2m[gId][cId] holds. True when o2m runs only from cId to gId, or when o2m
		 * holds in neither direction.
		 */
		private boolean o2mOro2o(int cId, int gId) {
			return (autoCubeData.o2m[cId][gId] && !autoCubeData.o2m[gId][cId]) || 
					(!autoCubeData.o2m[cId][gId] && !autoCubeData.o2m[gId][cId]);
		}
		/**
		 * Each column competes for the slot of its own type; types other than the five levels are
		 * ignored. Because the grades read the ids already chosen, the result can depend on column
		 * order.
		 */
		private void getAllGens() {
			for (int cId=1; cId <= autoCubeData.nf; cId++) {
				switch (getTypeOfDateDimColumn(cId)) {
				case DateRelated: dateId = getDateBetterMatch(dateId, cId);					
					break;
				case WeekRelated: weekId = getWeekBetterMatch(weekId, cId);
					break;
				case MonthRelated: monthId = getMonthBetterMatch(monthId, cId);
					break;
				case QuarterRelated: quarterId = getQuarterBetterMatch(quarterId, cId);
					break;
				case YearRelated: yearId = getYearBetterMatch(yearId, cId);
					break;
				default:
					break;
				}
			}
		}

		/**
		 * The first candidate wins an empty slot outright. After that, each side gets gradeForGen
		 * plus a 3-point bonus when under 10% of values have separators or non-digits, getMean
		 * lies strictly between 3.6 and 4.4, and getStdDev is under 1. Ties keep the current best.
		 */
		private int getYearBetterMatch(int currBest, int cId) {
			if (currBest <= 0) {
				return cId;
			}
			ColumnDataAttribute cdaCId = autoCubeData.tableFormatScanner.saxExcelAnalysis.getColumnDatatAttribute(cId);
			ColumnDataAttribute cdaCurrBest = autoCubeData.tableFormatScanner.saxExcelAnalysis.getColumnDatatAttribute(currBest);
			double grdCId = gradeForGen(cId);
			// The thresholds are relative to getValCnt; with 200 values, fewer than 20 may contain
			// separators.
			if (cdaCId.getValsWithSeperators() < cdaCId.getValCnt()*0.1 
					&& cdaCId.getMean() > 3.6 
					&& cdaCId.getMean() < 4.4
					&& cdaCId.getStdDev() < 1
					&& cdaCId.getValsWithNonDigits() < cdaCId.getValCnt()*0.1) {
				grdCId += 3;
			}
			double grdCurrBest = gradeForGen(currBest);
			if (cdaCurrBest.getValsWithSeperators() < cdaCurrBest.getValCnt()*0.1 
					&& cdaCurrBest.getMean() > 3.6 
					&& cdaCurrBest.getMean() < 4.4
					&& cdaCurrBest.getStdDev() < 1
					&& cdaCurrBest.getValsWithNonDigits() < cdaCurrBest.getValCnt()*0.1) {
				grdCurrBest += 3;
			}
			// The comparison is strict, so on equal grades the earlier column stays.
			return grdCId > grdCurrBest ? cId : currBest;
		}

		/**
		 * Same scheme as the year match, but the 3-point bonus requires more than 90% of values
		 * counted by getValsWithQtrs.
		 */
		private int getQuarterBetterMatch(int currBest, int cId) {
			if (currBest <= 0) {
				return cId;
			}
			ColumnDataAttribute cdaCId = autoCubeData.tableFormatScanner.saxExcelAnalysis.getColumnDatatAttribute(cId);
			ColumnDataAttribute cdaCurrBest = autoCubeData.tableFormatScanner.saxExcelAnalysis.getColumnDatatAttribute(currBest);
			double grdCId = gradeForGen(cId);
			if (cdaCId.getValsWithQtrs() > cdaCId.getValCnt()*0.9) {
				grdCId += 3;
			}
			double grdCurrBest = gradeForGen(currBest);
			if (cdaCurrBest.getValsWithQtrs() > cdaCurrBest.getValCnt()*0.9) {
				grdCurrBest += 3;
			}
			return grdCId > grdCurrBest ? cId : currBest;
		}

		/**
		 * Bonus when more than 90% of values have exactly one separator, per
		 * getValsWithOneSeperators.
		 */
		private int getMonthBetterMatch(int currBest, int cId) {
			if (currBest <= 0) {
				return cId;
			}
			ColumnDataAttribute cdaCId = autoCubeData.tableFormatScanner.saxExcelAnalysis.getColumnDatatAttribute(cId);
			ColumnDataAttribute cdaCurrBest = autoCubeData.tableFormatScanner.saxExcelAnalysis.getColumnDatatAttribute(currBest);
			double grdCId = gradeForGen(cId);
			if (cdaCId.getValsWithOneSeperators() > cdaCId.getValCnt()*0.9) {
				grdCId += 3;
			}
			double grdCurrBest = gradeForGen(currBest);
			if (cdaCurrBest.getValsWithOneSeperators() > cdaCurrBest.getValCnt()*0.9) {
				grdCurrBest += 3;
			}
			return grdCId > grdCurrBest ? cId : currBest;
		}

		/**
		 * Bonus when more than 90% of values are counted by getValsWithWeeks.
		 */
		private int getWeekBetterMatch(int currBest, int cId) {
			if (currBest <= 0) {
				return cId;
			}
			ColumnDataAttribute cdaCId = autoCubeData.tableFormatScanner.saxExcelAnalysis.getColumnDatatAttribute(cId);
			ColumnDataAttribute cdaCurrBest = autoCubeData.tableFormatScanner.saxExcelAnalysis.getColumnDatatAttribute(currBest);
			double grdCId = gradeForGen(cId);
			if (cdaCId.getValsWithWeeks() > cdaCId.getValCnt()*0.9) {
				grdCId += 3;
			}
			double grdCurrBest = gradeForGen(currBest);
			if (cdaCurrBest.getValsWithWeeks() > cdaCurrBest.getValCnt()*0.9) {
				grdCurrBest += 3;
			}
			return grdCId > grdCurrBest ? cId : currBest;
		}

		/**
		 * Bonus when more than 90% of values contain separators, the opposite of the year test,
		 * which rewards values without them.
		 */
		private int getDateBetterMatch(int currBest, int cId) {
			if (currBest <= 0) {
				return cId;
			}
			ColumnDataAttribute cdaCId = autoCubeData.tableFormatScanner.saxExcelAnalysis.getColumnDatatAttribute(cId);
			ColumnDataAttribute cdaCurrBest = autoCubeData.tableFormatScanner.saxExcelAnalysis.getColumnDatatAttribute(currBest);
			double grdCId = gradeForGen(cId);
			if (cdaCId.getValsWithSeperators() > cdaCId.getValCnt()*0.9) {
				grdCId += 3;
			}
			double grdCurrBest = gradeForGen(currBest);
			if (cdaCurrBest.getValsWithSeperators() > cdaCurrBest.getValCnt()*0.9) {
				grdCurrBest += 3;
			}
			return grdCId > grdCurrBest ? cId : currBest;
		}

		/**
		 * Scores how well a column's header suits a generation. The score sums a hint-type base, a
		 * small TEXT bonus, one suffix term and gradeCommonNames. With preferName the weights are
		 * name 3 and id -1, otherwise name 0 and id 2.
		 */
		private double gradeForGen(int colId) {
			String name = autoCubeData.headerText.get(colId);
			// calc _id or _name
			double grade = 0;
			// Example with preferName on: a TEXT column named "month_name" with a GENERATION hint
			// scores 1 + 0.3 + 4.5 = 5.8 before common names.
			double grade4Name = preferName ? 3 : 0;
			double grade4Id = preferName ? -1 : 2;
			// Only BASE (|id·3/2|, so 1.5 or 3) and GENERATION (|id|, so 1 or 2) hints add a base
			// score; any other hint adds nothing here.
			HintType type = autoCubeData.tableFormatScanner.hint[colId].getTypeVocabularyHint(colId);
			if (type == HintType.BASE) {
				grade = Math.abs(grade4Id * 3/2);
			}
			if (type == HintType.GENERATION) {
				grade = Math.abs(grade4Id);
			}
			// Adds 0.3 when names are preferred and nothing otherwise.
			if (autoCubeData.columnTypes[colId] == ColumnType.TEXT) { // number column does not have name.
				grade += grade4Name*0.1;
			}
			// Tested in order, so only the first suffix that matches counts. A header ending in
			// none of them gets name×1.1, slightly more than "_desc".
			if (name.toLowerCase().endsWith("_name")) {
				grade += grade4Name*1.5;
			} else if (name.toLowerCase().endsWith("_desc")) {
				grade += grade4Name;
			} else if (name.toLowerCase().endsWith("_id")) {
				grade += grade4Id;
			} else if (name.toLowerCase().endsWith("_id1")) {
				grade += grade4Id;
			} else if (name.toLowerCase().endsWith("_id2")) {
				grade += grade4Id;
			} else if (name.toLowerCase().endsWith("_sk")) {
				grade += grade4Id;
			} else if (name.toLowerCase().endsWith("_pk")) {
				grade += grade4Id;
			} else if (name.toLowerCase().endsWith("_fk")) {
				grade += grade4Id;
			} else if (name.toLowerCase().endsWith("_seq")) {
				grade += grade4Id;
			} else if (name.toLowerCase().endsWith("key")) {
				grade += grade4Id;
			} else {
				grade += grade4Name*1.1; // in case we have the same
			}
			// calc common names
			grade += gradeCommonNames(colId);
			return grade;
		}

		/**
		 * Adds getDist against the current date column's header and 1 minus getDist against each
		 * chosen week, month, quarter and year header. A column already holding a slot is compared
		 * with its own header too.
		 */
		private double gradeCommonNames(int colId) {
			String name = autoCubeData.headerText.get(colId);
			double grade = 0;
			// The date term is added as is, while the coarser levels use the complement.
			if (dateId > 0) {
				grade += WordDistance.getDist(name, autoCubeData.headerText.get(dateId));
			}
			if (weekId > 0) {
				grade += 1-WordDistance.getDist(name, autoCubeData.headerText.get(weekId));
			}
			if (monthId > 0) {
				grade += 1-WordDistance.getDist(name, autoCubeData.headerText.get(monthId));
			}
			if (quarterId > 0) {
				grade += 1-WordDistance.getDist(name, autoCubeData.headerText.get(quarterId));
			}
			if (yearId > 0) {
				grade += 1-WordDistance.getDist(name, autoCubeData.headerText.get(yearId));
			}
			return grade;
		}

		/**
		 * <p>based on columnName, hints and metadata try to identify the type of a column
		 * For example if the column contains descriptions of a date (Monday .. sunday), it will be identified
		 * as appropriate</p>
		 * 
		 * @param cId is the column id
		 * @return the name of the column's <code>DateColumnType</code>
		 */
		public String getStringTypeOfDateDimColumn(int cId) {
			// Human-readable label for the chosen type; unKnown and any unlisted value fall to
			// "unKnown".
			DateColumnType type = getTypeOfDateDimColumn(cId);
			String res = null;
			switch (type) {
			case DateRelated: res = "Date";
			break;
			case WeekRelated: res = "Week";
			break;
			case MonthRelated: res = "Month";
			break;
			case QuarterRelated: res = "Quarter";
			break;
			case YearRelated: res = "Year";
			break;
			case TimeStampRelated: res = "TimeStamp";
			break;
			case HalfYearRelated: res = "HalfYear";
			break;
			case DaysInWeekRelated: res = "DaysInWeek";
			break;
			case DaysInMonthRelated: res = "DaysInMonth";
			break;
			case WeeksInYearRelated: res = "WeeksInYear";
			break;
			case MonthsInYearRelated: res = "MonthsInYear";
			break;
			case HourRelated: res = "Hour";
			break;
			case MinuteRelated: res = "Minute";
			break;
			case SecondRelated: res = "Second";
			break;
			case QuartersInYearRelated: res = "QuartersInYear";
			break;
			default: res = "unKnown";
			}
			return res;
		}

		/**
		 * Same mapping as getStringTypeOfDateDimColumn but with upper-case level labels; anything
		 * unlisted gives "UNKNOWN".
		 */
		public String getStringOAVTypeOfDateDimColumn(int cId) {
			DateColumnType type = getTypeOfDateDimColumn(cId);
			String res = null;
			switch (type) {
			case DateRelated: res = "DAYS";
			break;
			case WeekRelated: res = "WEEKS";
			break;
			case MonthRelated: res = "MONTHS";
			break;
			case QuarterRelated: res = "QUARTERS";
			break;
			case YearRelated: res = "YEARS";
			break;
			case TimeStampRelated: res = "TIME_STAMP";
			break;
			case HalfYearRelated: res = "HALF_YEARS";
			break;
			case DaysInWeekRelated: res = "DAYS_IN_WEEK";
			break;
			case DaysInMonthRelated: res = "DAY_IN_MONTH";
			break;
			case WeeksInYearRelated: res = "WEEK_IN_YEAR";
			break;
			case MonthsInYearRelated: res = "MONTH_IN_YEAR";
			break;
			case HourRelated: res = "HOURS";
			break;
			case MinuteRelated: res = "MINUTES";
			break;
			case SecondRelated: res = "SECONDS";
			break;
			case QuartersInYearRelated: res = "QUARTER_IN_YEAR";
			break;
			default: res = "UNKNOWN";
			}
			return res;
		}

		/**
		 * The first test that passes wins, in the order date, week, month, quarter, year, then the
		 * cyclic and time types. A column that passes both the date and week votes is therefore
		 * typed DateRelated.
		 */
		private DateColumnType getTypeOfDateDimColumn(int cId) {
			DateColumnType type = null;
			// The single primary key is forced to DateRelated without running any test.
			if (autoCubeData.PKColumnId.length == 1 && cId == autoCubeData.PKColumnId[0]) {
				type = DateColumnType.DateRelated;// PK is date column always!!!
			} else if (isDateRelated(cId)) {
				type = DateColumnType.DateRelated;
			} else if (isWeekRelated(cId)) {
				type = DateColumnType.WeekRelated;
			} else if (isMonthRelated(cId)) {
				type = DateColumnType.MonthRelated;
			} else if (isQuarterRelated(cId)) {
				type = DateColumnType.QuarterRelated;
			} else if (isYearRelated(cId)) {
				type = DateColumnType.YearRelated;
			} else if (isHalfYearRelated(cId)) {
				type = DateColumnType.HalfYearRelated;
			} else if (isDaysInWeekRelated(cId)) {
				type = DateColumnType.DaysInWeekRelated;
			} else if (isDaysInMonthRelated(cId)) {
				type = DateColumnType.WeeksInYearRelated;
			} else if (isWeeksInYearRelated(cId)) {
				type = DateColumnType.WeeksInYearRelated;
			} else if (isMonthsInYearRelated(cId)) {
				type = DateColumnType.MonthsInYearRelated;
			} else if (isQuartersInYearRelated(cId)) {
				type = DateColumnType.QuartersInYearRelated;
			} else if (isTimeStampRelated(cId)) {
				type = DateColumnType.TimeStampRelated;
			} else if (isHourRelated(cId)) {
				type = DateColumnType.HourRelated;
			} else if (isMinuteRelated(cId)) {
				type = DateColumnType.MinuteRelated;
			} else if (isSecondRelated(cId)) {
				type = DateColumnType.SecondRelated;
			} else {
				type = DateColumnType.unKnown;
			}
			return type;
		}

		/**
		 * Each of these level tests needs at least two of three independent votes: count distinct,
		 * header substring, and date-format attributes.
		 */
		private boolean isQuartersInYearRelated(int cId) {
			return twoOfThree(isQuartersInYearRelatedByCountDistinct(cId)
					,isQuartersInYearRelatedByName(cId)
					,isQuartersInYearRelatedBySemanticType(cId));
		}


		private boolean isMonthsInYearRelated(int cId) {
			return twoOfThree(isMonthsInYearRelatedByCountDistinct(cId)
					,isMonthsInYearRelatedByName(cId)
					,isMonthsInYearRelatedBySemanticType(cId));
		}


		private boolean isWeeksInYearRelated(int cId) {
			return twoOfThree(isWeeksInYearRelatedByCountDistinct(cId)
					,isWeeksInYearRelatedByName(cId)
					,isWeeksInYearRelatedBySemanticType(cId));
		}


		private boolean isDaysInMonthRelated(int cId) {
			return twoOfThree(isDaysInMonthRelatedByCountDistinct(cId)
					,isDaysInMonthRelatedByName(cId)
					,isDaysInMonthRelatedBySemanticType(cId));
		}


		private boolean isDaysInWeekRelated(int cId) {
			return twoOfThree(isDaysInWeekRelatedByCountDistinct(cId)
					,isDaysInWeekRelatedByName(cId)
					,isDaysInWeekRelatedBySemanticType(cId));
		}


		/**
		 * Year and month add an exact-name vote. A header of exactly "year" gets both name votes
		 * and so qualifies even when its count distinct is out of range.
		 */
		private boolean isYearRelated(int cId) {
			return twoOfFour(isYearRelatedByCountDistinct(cId)
					,isYearRelatedByName(cId)
					,isYearRelatedByExactName(cId)
					,isYearRelatedBySemanticType(cId));
		}


		private boolean isQuarterRelated(int cId) {
			return twoOfThree(isQuarterRelatedByCountDistinct(cId)
					,isQuarterRelatedByName(cId)
					,isQuarterRelatedBySemanticType(cId));
		}


		private boolean isMonthRelated(int cId) {
			return twoOfFour(isMonthRelatedByCountDistinct(cId)
					,isMonthRelatedByName(cId)
					,isMonthRelatedByExactName(cId)
					,isMonthRelatedBySemanticType(cId));
		}


		private boolean isWeekRelated(int cId) {
			return twoOfThree(isWeekRelatedByCountDistinct(cId)
					,isWeekRelatedByName(cId)
					,isWeekRelatedBySemanticType(cId));
		}


		private boolean isDateRelated(int cId) {
			return twoOfThree(isDateRelatedByCountDistinct(cId)
					,isDateRelatedByName(cId)
					,isDateRelatedBySemanticType(cId));
		}


		private boolean isHalfYearRelated(int cId) {
			// TODO Auto-generated method stub
			return twoOfThree(false,false,false);
		}


		private boolean isSecondRelated(int cId) {
			// TODO Auto-generated method stub
			return twoOfThree(false,false,false);
		}


		private boolean isMinuteRelated(int cId) {
			// TODO Auto-generated method stub
			return twoOfThree(false,false,false);
		}


		private boolean isHourRelated(int cId) {
			// TODO Auto-generated method stub
			return twoOfThree(false,false,false);
		}


		private boolean isTimeStampRelated(int cId) {
			// TODO Auto-generated method stub
			return twoOfThree(false,false,false);
		}

		private int gradeQuartersInYearRelated(int cId) {
			return gradeThree(isQuartersInYearRelatedByCountDistinct(cId)
					,isQuartersInYearRelatedByName(cId)
					,isQuartersInYearRelatedBySemanticType(cId));
		}


		private int gradeMonthsInYearRelated(int cId) {
			return gradeThree(isMonthsInYearRelatedByCountDistinct(cId)
					,isMonthsInYearRelatedByName(cId)
					,isMonthsInYearRelatedBySemanticType(cId));
		}


		private int gradeWeeksInYearRelated(int cId) {
			return gradeThree(isWeeksInYearRelatedByCountDistinct(cId)
					,isWeeksInYearRelatedByName(cId)
					,isWeeksInYearRelatedBySemanticType(cId));
		}


		private int gradeDaysInMonthRelated(int cId) {
			return gradeThree(isDaysInMonthRelatedByCountDistinct(cId)
					,isDaysInMonthRelatedByName(cId)
					,isDaysInMonthRelatedBySemanticType(cId));
		}


		private int gradeDaysInWeekRelated(int cId) {
			return gradeThree(isDaysInWeekRelatedByCountDistinct(cId)
					,isDaysInWeekRelatedByName(cId)
					,isDaysInWeekRelatedBySemanticType(cId));
		}


		private int gradeYearRelated(int cId) {
			return gradeThree(isYearRelatedByCountDistinct(cId)
					,isYearRelatedByName(cId)
					,isYearRelatedBySemanticType(cId));
		}


		private int gradeQuarterRelated(int cId) {
			return gradeThree(isQuarterRelatedByCountDistinct(cId)
					,isQuarterRelatedByName(cId)
					,isQuarterRelatedBySemanticType(cId));
		}


		private int gradeMonthRelated(int cId) {
			return gradeThree(isMonthRelatedByCountDistinct(cId)
					,isMonthRelatedByName(cId)
					,isMonthRelatedBySemanticType(cId));
		}


		private int gradeWeekRelated(int cId) {
			return gradeThree(isWeekRelatedByCountDistinct(cId)
					,isWeekRelatedByName(cId)
					,isWeekRelatedBySemanticType(cId));
		}


		private int gradeDateRelated(int cId) {
			return gradeThree(isDateRelatedByCountDistinct(cId)
					,isDateRelatedByName(cId)
					,isDateRelatedBySemanticType(cId));
		}


		private int gradeHalfYearRelated(int cId) {
			// TODO Auto-generated method stub
			return gradeThree(false,false,false);
		}


		private int gradeSecondRelated(int cId) {
			// TODO Auto-generated method stub
			return gradeThree(false,false,false);
		}


		private int gradeMinuteRelated(int cId) {
			// TODO Auto-generated method stub
			return gradeThree(false,false,false);
		}


		private int gradeHourRelated(int cId) {
			// TODO Auto-generated method stub
			return gradeThree(false,false,false);
		}


		private int gradeTimeStampRelated(int cId) {
			// TODO Auto-generated method stub
			return gradeThree(false,false,false);
		}

		/**
		 * The format is lower-cased, so "YYYY-MM-DD" and "yyyy-mm-dd" both pass; all three of
		 * yyyy, mm and dd must appear, and a null or empty format gives false.
		 */
		private boolean isDateRelatedBySemanticType(int colId) {
			ColumnDataAttribute cda = autoCubeData.tableFormatScanner.saxExcelAnalysis.getColumnDatatAttribute(colId);
			String tdf = cda.getCDDF();
			if (tdf == null || tdf.isEmpty()) {
				return false;
			}
			tdf = tdf.toLowerCase();
			return tdf.contains("yyyy") && tdf.contains("mm") && tdf.contains("dd");
		}

		private boolean isQuartersInYearRelatedBySemanticType(int cId) {
			ColumnDataAttribute cda = autoCubeData.tableFormatScanner.saxExcelAnalysis.getColumnDatatAttribute(cId);
			return false;
		}

		private boolean isMonthsInYearRelatedBySemanticType(int cId) {
			ColumnDataAttribute cda = autoCubeData.tableFormatScanner.saxExcelAnalysis.getColumnDatatAttribute(cId);
			return false;
		}

		private boolean isWeeksInYearRelatedBySemanticType(int cId) {
			ColumnDataAttribute cda = autoCubeData.tableFormatScanner.saxExcelAnalysis.getColumnDatatAttribute(cId);
			return false;
		}

		private boolean isDaysInMonthRelatedBySemanticType(int cId) {
			ColumnDataAttribute cda = autoCubeData.tableFormatScanner.saxExcelAnalysis.getColumnDatatAttribute(cId);
			return false;
		}

		private boolean isDaysInWeekRelatedBySemanticType(int cId) {
			ColumnDataAttribute cda = autoCubeData.tableFormatScanner.saxExcelAnalysis.getColumnDatatAttribute(cId);
			return false;
		}


		private boolean isYearRelatedBySemanticType(int cId) {
			ColumnDataAttribute cda = autoCubeData.tableFormatScanner.saxExcelAnalysis.getColumnDatatAttribute(cId);
			return false;
		}

		/**
		 * Needs a year token in the format in any case, more than 90% of values counted as
		 * quarters, and exactly one separator run in the format.
		 */
		private boolean isQuarterRelatedBySemanticType(int cId) {
			ColumnDataAttribute cda = autoCubeData.tableFormatScanner.saxExcelAnalysis.getColumnDatatAttribute(cId);
			String dtfs = cda.getCDDF();
			return dtfs != null && dtfs.toUpperCase().contains("YYYY") 
					&& cda.getValsWithQtrs() > cda.getValCnt()*0.9
					&& seperatorCount(dtfs) == 1; 
		}

		/**
		 * Dash, slash, space and colon count as separators.
		 */
		static String seperators = "-/ :";
		/**
		 * Counts separators that directly follow a non-separator. "yyyy-mm-dd" gives 2, "yyyy / Q"
		 * gives 1, and a leading separator is not counted.
		 */
		private int seperatorCount(String dtfs) {  
			int cnt = 0;
			int lastSepPos = -1;
			int currPos = 0;
			for (char c : dtfs.toCharArray()) {
				if (seperators.contains(c+"")) {
					// A separator directly after another one, or at position 0, is part of a run
					// that is already counted or has no preceding text.
					if (currPos > lastSepPos + 1) // there is no empty seperator
						cnt++;
					lastSepPos = currPos;
				}
				currPos++;
			}
			return cnt;
		}

		private boolean isMonthRelatedBySemanticType(int cId) {
			ColumnDataAttribute cda = autoCubeData.tableFormatScanner.saxExcelAnalysis.getColumnDatatAttribute(cId);
			return false;
		}


		private boolean isWeekRelatedBySemanticType(int cId) {
			ColumnDataAttribute cda = autoCubeData.tableFormatScanner.saxExcelAnalysis.getColumnDatatAttribute(cId);
			return false;
		}

		/**
		 * The single PK votes yes unconditionally; any other column votes yes only when its count
		 * distinct equals the row count.
		 */
		private boolean isDateRelatedByCountDistinct(int colId) {
			int cd = (int) autoCubeData.getNr();
			if (autoCubeData.PKColumnId.length == 1 && colId == autoCubeData.PKColumnId[0]) {
				return true;
			}
			if (autoCubeData.uniqCount[colId] == cd) {
				return true;
			}
			//TODO: else compare count distinct to days between from, to data range
			return false;
		}

		/**
		 * Inclusive check against the constructor's range; when the base level is Month or
		 * coarser, weekTop is below weekBot and this is always false.
		 */
		private boolean isWeekRelatedByCountDistinct(int colId) {
			int cd = autoCubeData.uniqCount[colId];
			return cd >= weekBot && cd <= weekTop;
		}

		private boolean isMonthRelatedByCountDistinct(int colId) {
			int cd = autoCubeData.uniqCount[colId];
			return cd >= monthBot && cd <= monthTop;
		}

		private boolean isQuarterRelatedByCountDistinct(int colId) {
			int cd = autoCubeData.uniqCount[colId];
			return cd >= quarterBot && cd <= quarterTop;
		}

		private boolean isYearRelatedByCountDistinct(int colId) {
			int cd = autoCubeData.uniqCount[colId];
			return cd >= yearBot && cd <= yearTop;
		}

		/**
		 * The cyclic votes use fixed cardinalities: 7 for days in a week, 28–31 for days in a
		 * month, 52–53 for weeks in a year, 12 for months, and 4 for quarters.
		 */
		private boolean isDaysInWeekRelatedByCountDistinct(int colId) {
			int cd = autoCubeData.uniqCount[colId];
			return cd == 7;
		}

		private boolean isDaysInMonthRelatedByCountDistinct(int colId) {
			int cd = autoCubeData.uniqCount[colId];
			return cd >= 28 && cd <= 31;
		}

		private boolean isWeeksInYearRelatedByCountDistinct(int colId) {
			int cd = autoCubeData.uniqCount[colId];
			return cd >= 52 && cd <= 53;
		}

		private boolean isMonthsInYearRelatedByCountDistinct(int colId) {
			int cd = autoCubeData.uniqCount[colId];
			return cd == 12;
		}

		private boolean isQuartersInYearRelatedByCountDistinct(int colId) {
			int cd = autoCubeData.uniqCount[colId];
			return cd == 4;
		}

		private boolean isSecondRelatedByCountDistinct(int cId) {
			// TODO Auto-generated method stub
			return false;
		}

		private boolean isMinuteRelatedByCountDistinct(int cId) {
			// TODO Auto-generated method stub
			return false;
		}

		private boolean isHourRelatedByCountDistinct(int cId) {
			// TODO Auto-generated method stub
			return false;
		}

		private boolean isTimeStampRelatedByCountDistinct(int cId) {
			// TODO Auto-generated method stub
			return false;
		}

		private boolean isHalfYearRelatedByCountDistinct(int cId) {
			// TODO Auto-generated method stub
			return false;
		}

		/**
		 * Lower-casing the header matches it against the lower-case hint names regardless of case.
		 */
		private boolean isWeekRelatedByName(int colId) {
			String name = autoCubeData.headerText.get(colId).toLowerCase();
			return isNameMatch(name, DateColumnType.WeekRelated);
		}

		private boolean isMonthRelatedByName(int colId) {
			String name = autoCubeData.headerText.get(colId).toLowerCase();
			return isNameMatch(name, DateColumnType.MonthRelated);
		}

		private boolean isMonthRelatedByExactName(int colId) {
			String name = autoCubeData.headerText.get(colId).toLowerCase();
			return isExactNameMatch(name, DateColumnType.MonthRelated);
		}

		private boolean isQuarterRelatedByName(int colId) {
			String name = autoCubeData.headerText.get(colId).toLowerCase();
			return isNameMatch(name, DateColumnType.QuarterRelated);
		}

		private boolean isYearRelatedByName(int colId) {
			String name = autoCubeData.headerText.get(colId).toLowerCase();
			return isNameMatch(name, DateColumnType.YearRelated);
		}
		private boolean isYearRelatedByExactName(int colId) {
			String name = autoCubeData.headerText.get(colId).toLowerCase();
			return isExactNameMatch(name, DateColumnType.YearRelated);
		}


		private boolean isDaysInWeekRelatedByName(int colId) {
			String name = autoCubeData.headerText.get(colId).toLowerCase();
			return isNameMatch(name, DateColumnType.DaysInWeekRelated);
		}

		private boolean isDaysInMonthRelatedByName(int colId) {
			String name = autoCubeData.headerText.get(colId).toLowerCase();
			return isNameMatch(name, DateColumnType.DaysInMonthRelated);
		}

		private boolean isWeeksInYearRelatedByName(int colId) {
			String name = autoCubeData.headerText.get(colId).toLowerCase();
			return isNameMatch(name, DateColumnType.WeeksInYearRelated);
		}

		private boolean isMonthsInYearRelatedByName(int colId) {
			String name = autoCubeData.headerText.get(colId).toLowerCase();
			return isNameMatch(name, DateColumnType.MonthsInYearRelated);
		}

		private boolean isQuartersInYearRelatedByName(int colId) {
			String name = autoCubeData.headerText.get(colId).toLowerCase();
			return isNameMatch(name, DateColumnType.QuartersInYearRelated);
		}


		private boolean isDateRelatedByName(int colId) {
			String name = autoCubeData.headerText.get(colId).toLowerCase();
			return isNameMatch(name, DateColumnType.DateRelated);
		}

		/**
		 * Substring test against every hint registered for the type; "fiscal_qtr" votes
		 * QuarterRelated through "qtr". One word can serve several types: "day" votes for both
		 * DateRelated and DaysInWeekRelated.
		 */
		private boolean isNameMatch(String name, DateColumnType type) {
			for (HintDatePair hint : namesContainsList) {
				// Any header containing "name", such as "month_name", also gets the
				// DaysInWeekRelated name vote.
				if (hint.type == type && name.contains(hint.name)) 
					return true;
			}
			String cleanName = name;
			if (cleanName.endsWith("_id")) {
				cleanName = cleanName.substring(0, cleanName.length()-3);
			}
			if (!cleanName.equals(name)) {
				for (HintDatePair hint : namesContainsList) {
					if (hint.type == type && name.contains(hint.name)) 
						return true;
				}
			}
			return false;
		}

		/**
		 * The whole header must equal a hint for the type, ignoring case; only the month and year
		 * tests use this.
		 */
		private boolean isExactNameMatch(String name, DateColumnType type) {
			for (HintDatePair hint :namesContainsList) {
				if (hint.type == type && name.equalsIgnoreCase(hint.name))
					return true;
			}
			return false;
		}

		/**
		 * True when at least two of the four votes are true.
		 */
		private static boolean twoOfFour(boolean a, boolean b, boolean c, boolean d) {
			return gradeFour(a, b, c, d) > 1;
		}

		/**
		 * True when at least two of the three votes are true.
		 */
		private static boolean twoOfThree(boolean a, boolean b, boolean c) {
			return a && b || a && c || b && c;
		}

		/**
		 * Number of true arguments, from 0 to 3.
		 */
		private static int gradeThree(boolean b, boolean c, boolean d) {
			return (d ? 1 : 0) + (b ? 1 : 0) + (c ? 1 : 0);
		}

		private static int gradeFour(boolean a, boolean b, boolean c, boolean d) {
			return (a ? 1 : 0) + (d ? 1 : 0) + (b ? 1 : 0) + (c ? 1 : 0);
		}
}
