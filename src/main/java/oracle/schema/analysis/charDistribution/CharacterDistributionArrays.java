package oracle.schema.analysis.charDistribution;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Collects, for each of the first analysisChars character positions of a column's values, the
 * distinct characters seen and the summed counts of the values holding them. justification -1
 * reads values left to right. 0 pools every position into position 0. Any other value reads them
 * reversed, so position 0 is the last character.
 */
public class CharacterDistributionArrays implements Serializable{
	protected static int analysisChars = 25;  // Only analyse the first 25 chars
	protected ArrayList<CharDistribution> distr = new ArrayList<CharDistribution>();
	protected byte[] charCnt = new byte[analysisChars];
	/**
	 * One slot longer than the positions so that distrIndex[lastPos + 1] can hold the end index.
	 * Positions with no characters stay -1.
	 */
	protected int[] distrIndex = new int[analysisChars + 1 ];
	public long[] digitCnt = new long[analysisChars];
	public CharacterDistributionArrays(HashMap<String,Integer> columnValues, int justification) {
		// Create basic arrays for each analysis char
		ArrayList<HashMap<Character,CharDistribution>> tmpArray =  new ArrayList<HashMap<Character,CharDistribution>>();
		for (int pos = 0; pos < analysisChars; pos++) {
			tmpArray.add(new HashMap<Character, CharDistribution>());
			distrIndex[pos] = -1;
		}
		for (Map.Entry<String, Integer> entry : columnValues.entrySet()) {
			String val = null;
			if ( entry.getKey() != null ) {
				val = (justification == -1 ? entry.getKey() : new StringBuffer(entry.getKey()).reverse().toString() );
			}
			long cnt = 0;
			// A null count adds 0, but the value's characters are still recorded.
			cnt = ( entry.getValue() != null ? entry.getValue().longValue() : 0) ;
			if ( val == null) continue;
			
			for ( int pos = 0 ; pos < Math.min(analysisChars, val.length() ) ; pos++ ) {
				Character key = new Character(val.charAt(pos));
				// With justification 0 a character repeated within one value adds its count once
				// per occurrence, e.g. "aa" with count 2 gives 'a' a count of 4.
				CharDistribution cd = tmpArray.get((justification == 0 ? 0 : pos  )).get( key );
				if ( cd == null ) {
					cd = new CharDistribution(( justification == 0 ? 0 : pos), val.charAt(pos ), cnt, justification);
					tmpArray.get((justification == 0 ? 0 : pos  )).put(key ,cd);
				} else {
					cd.cnt += cnt;
				}
			}
		}
		// Append the sorted distributions of each position
		if ( justification == 0 ) { // All positions are held in position 0
			if ( !tmpArray.get(0).isEmpty() ) {
			ArrayList<CharDistribution> dis = new ArrayList<CharDistribution> (tmpArray.get(0).values());
			Collections.sort(dis);
			distr.addAll(dis);
			}
		} else  {
			// Left justified all values
			if ( justification == -1 ) {
				for (int pos = 0; pos < Math.min(tmpArray.size(), analysisChars); pos++) {
					if (!tmpArray.get(pos).isEmpty()) {
						ArrayList<CharDistribution> dis = new ArrayList<CharDistribution> (tmpArray.get(pos).values());
						Collections.sort(dis);
						distr.addAll(dis);
					}
				}
			} else {
				// The values were read reversed, so position 0 is already the last character; the
				// positions are added in order, as contains and the index arrays below expect.
				for (int tmp = 0; tmp < Math.min(tmpArray.size(), analysisChars); tmp++) {
					int pos = tmp;
					if (!tmpArray.get(pos).isEmpty()) {
						ArrayList<CharDistribution> dis = new ArrayList<CharDistribution> (tmpArray.get(pos).values());
						Collections.sort(dis);
						distr.addAll(dis);
					}
				}
			}
		}
		// Create the charcnt and index arrays
		int cnt = 0;
		int lastPos = 0 ;
		for ( CharDistribution c : distr ) {
			charCnt[c.pos]++;
			if (distrIndex[c.pos] == -1) {
				distrIndex[c.pos] = cnt;
			}
			cnt++ ;
			lastPos = c.pos;
		}
		distrIndex[lastPos + 1 ] = cnt;
		// Position 0 always starts at 0, even when no value had a character there.
		distrIndex[0] = 0;
	

	}
	/**
	 * Both lists must be non-empty or get(0) throws. Returns true when no entry of to was left
	 * unmatched before either list ran out.
	 */
	public boolean contains(CharacterDistributionArrays to) {
		// If To can be contained in this then return True.
		int missingFromTo = 0; // Count of To being missing values
		int missingFromThis = 0; // Count of This being missing values
		int locTo  = 0;
		int locThis  = 0;
		CharDistribution toC = to.distr.get(locTo);
		CharDistribution thisC = this.distr.get(locTo);
		if (toC.jR!=thisC.jR)
			System.out.println("CharacterDistributionArrays:contains- different jR - invalid compare");
		
		// distribution is sorted by position order so just walk them both looking for the char
		// and position

		do {
			toC = to.distr.get(locTo);
			thisC = this.distr.get(locThis);
			if (toC.pos == thisC.pos ) {
				if  (  toC.c == thisC.c ) {
					locTo++;
					locThis++;
					continue;
				} else {
					if ( toC.c > thisC.c ) {
						missingFromTo++;
						locThis++;
						continue;
					} else {
						missingFromThis++;
						locTo++;
						continue;
					}
				}
			} else {
				if ( toC.pos > thisC.pos) {
					missingFromTo++;
					locThis++;
					continue;
				} else {
					missingFromThis++;
					locTo++;
					continue;
				}
			}
		} while (!(locThis >= this.distr.size() ) && !( locTo >= to.distr.size() ) );
		return ( missingFromThis == 0  ?  true : false ) ;
	}
	/**
	 * Expects a non-empty list. Gives one quoted group per position with quotes and backslashes
	 * escaped, e.g. positions {a,b} and {c} give [ "ab","c" ].
	 */
	public String toString() {
	
		String res = "";
		CharDistribution last = this.distr.get(0);
		for (CharDistribution loop : this.distr ) {
			String c = loop.c + "";
			if (loop.c == '"' || loop.c == '\\' ) c = "\\"+c;
			if ( loop.pos == last.pos ) res = res + c; else res = res + '"'  + "," + '"' + c;
			last = loop;
		}
		return "[ \"" + res + "\" ]";
	}
	
}
