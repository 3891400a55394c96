package oracle.dbtools.parser;

import java.util.HashMap;
import java.util.Map;

import oracle.arbori.util.Service;

/**
 * The recognition matrix: cell [x,y) holds the items whose recognized symbols derive the
 * tokens x to y-1. Cells on the diagonal [y,y) hold the rules predicted at y.
 */
public class Matrix {
	public final Earley parser;
	/**
	 * When set, the parser draws the matrix while debugging.
	 */
	public Visual visual = null;
	/**
	 * Only cells that hold something exist; get returns null for all others.
	 */
	private final Map<Long, Cell> cells = new HashMap<Long, Cell>();
	/**
	 * Number of tokens of the last parse.
	 */
	int length = 0;
	/**
	 * The greatest y with a nonempty cell [x,y): recognition went on up to that token.
	 */
	int lastY = 0;

	public Matrix(Earley parser) {
		this.parser = parser;
	}

	public Cell get(int x, int y) {
		return cells.get(Service.lPair(x, y));
	}

	Cell getOrCreate(int x, int y) {
		long key = Service.lPair(x, y);
		Cell ret = cells.get(key);
		if (ret == null) {
			ret = new Cell();
			cells.put(key, ret);
			// Raised only when a cell is created, so after clear it is the greatest y passed to
			// getOrCreate.
			if (lastY < y) {
				lastY = y;
			}
		}
		return ret;
	}

	/**
	 * Must run before each parse; otherwise cells and lastY from the previous input remain.
	 */
	void clear(int length) {
		cells.clear();
		this.length = length;
		lastY = 0;
	}

	/**
	 * Number of tokens of the last parse.
	 */
	public int length() {
		return length;
	}

	/**
	 * The position of the first token that could not be recognized, or the token count when
	 * every token was.
	 */
	public int lastRecognized() {
		return lastY;
	}

	/**
	 * Whether [x,y) is recognized as one of the symbols: some rule of it is complete there.
	 */
	public boolean recognizes(int x, int y, int symbol) {
		Cell cell = get(x, y);
		if (cell == null) {
			return false;
		}
		for (int i = 0; i < cell.size(); i++) {
			Parser.Tuple t = parser.rules[cell.getRule(i)];
			// An item is complete when its position has reached the end of its rule.
			if (t.head == symbol && t.rhs.length == cell.getPosition(i)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Cells are listed by ending position, then by starting one, the diagonal included.
		for (int y = 0; y <= length; y++) {
			for (int x = 0; x <= y; x++) {
				Cell cell = get(x, y);
				if (cell != null) {
					sb.append("[").append(x).append(",").append(y).append(")\n");
					sb.append(cell.toString(parser));
				}
			}
		}
		return sb.toString();
	}
}
