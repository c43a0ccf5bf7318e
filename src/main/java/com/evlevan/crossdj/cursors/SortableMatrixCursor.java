package com.evlevan.crossdj.cursors;

import android.database.AbstractCursor;
import android.database.CursorIndexOutOfBoundsException;
import android.util.Log;

import com.evlevan.crossdj.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * {@link android.database.Cursor} implementation backed by a {@link ArrayList}.
 * This cursor manages sorting of data in order to display it to the user.
 * 
 */
public class SortableMatrixCursor extends AbstractCursor {

	// names of the columns
	private String[] columnNames;

	// storage for the rows. Each row is an array of column values.
	private ArrayList<String[]> values;

	// comparator used to sort the rows
	private Comparator<String[]> rowsComparator;

	private TreeMap<String, Integer> alphaIndexer;
	private String[] sections;

	/**
	 * Constructor
	 *
	 * @param columnNames the names of the columns in this matrix.
	 */
	public SortableMatrixCursor(String[] columnNames) {
		this.columnNames = columnNames;
		values = new ArrayList<String[]>();
	}

	/**
	 * Constructor
	 *
	 * @param columnNames the names of the columns in this matrix.
	 * @param initialCapacity initial capacity of hidden {@link ArrayList}
	 */
	public SortableMatrixCursor(String[] columnNames, int initialCapacity) {
		this.columnNames = columnNames;
		values = new ArrayList<String[]>(initialCapacity);
	}

	/**
	 * Implementation of column index, used to find a column from its name
	 * @param columnName name of column to find index
	 * @return index of column
	 */
	@Override
	public int getColumnIndex(String columnName) {
		// Provide a better error message when some silly
		// user has used a column name with a period in it
		int lastPeriod = columnName.lastIndexOf('.');
		// A "table.column" name is logged with a stack trace and matched on the part after the
		// last period.
		if (lastPeriod != -1) {
			Exception e = new Exception();
			Log.e("TAG", "requesting column name with table name -- " + columnName, e);
			columnName = columnName.substring(lastPeriod + 1);
		}

		String[] columnNames = getColumnNames();
		int length = columnNames.length;
		for (int i = 0; i < length; i++) {
			// Matching ignores case, and the first match wins.
			if (columnNames[i].equalsIgnoreCase(columnName)) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Implementation of column index, used to find a column from its name
	 * @param columnName name of column to find index
	 * @return index of column
	 */
	@Override
	public int getColumnIndexOrThrow(String columnName) {
		final int index = getColumnIndex(columnName);
		if (index < 0) {
			throw new IllegalArgumentException("column '" + columnName + "' does not exist");
		}
		return index;
	}

	/**
	 * Get the value for the given column in the current row
	 */
	private String get(int column) {
		if (column < 0 || column >= columnNames.length) {
			throw new CursorIndexOutOfBoundsException(
					"Requested column: " + column
							+ ", # of columns: " + columnNames.length);
		}
		if (mPos < 0) {
			throw new CursorIndexOutOfBoundsException("Before first row.");
		}
		if (mPos >= values.size()) {
			throw new CursorIndexOutOfBoundsException("After last row.");
		}
		return values.get(mPos)[column];
	}

	@Override
	public String[] getColumnNames() {
		return columnNames;
	}

	@Override
	public int getCount() {
		return values.size();
	}

	@Override
	public double getDouble(int column) {
		final String value = get(column);
		// Unparsable text reads as 0. A null value reaches parseDouble, which throws rather than
		// returning 0.
		double out = 0.0;
		try {
			out = Double.parseDouble(value);
		} catch (NumberFormatException ignore) {
		}
		return out;
	}

	@Override
	public float getFloat(int column) {
		final String value = get(column);
		float out = 0;
		try {
			out = Float.parseFloat(value);
		} catch (NumberFormatException ignore) {
		}
		return out;
	}

	@Override
	public int getInt(int column) {
		final String value = get(column);
		// Null or unparsable text reads as 0.
		int out = 0;
		try {
			out = Integer.parseInt(value);
		} catch (NumberFormatException ignore) {
		}
		return out;
	}

	@Override
	public long getLong(int column) {
		final String value = get(column);
		long out = 0;
		try {
			out = Long.parseLong(value);
		} catch (NumberFormatException ignore) {
		}
		return out;
	}

	@Override
	public short getShort(int column) {
		final String value = get(column);
		// Unlike the other getters, unparsable text throws here.
		return Short.parseShort(value);
	}

	@Override
	public String getString(int column) {
		return get(column);
	}

	@Override
	public boolean isNull(int column) {
		final String value = get(column);
		return value == null;
	}

    /**
     * Adds a new row to the end.
     * 
     * @param columnValues the values for this new row. The length of this array must be equal to the number of columns in this cursor
     */
	public void addRow(String[] columnValues) {
		int size = columnValues.length;
		if (size != columnNames.length) {
			throw new IllegalArgumentException("columnNames.length = "
					+ columnNames.length + ", columnValues.size() = " + size);
		}
		// The array is stored, not copied, so later changes to it show up in the cursor.
		values.add(columnValues);

	}

	/**
	 * Sort data in this {@link SortableMatrixCursor}
	 * @param orderBy column name, optionally followed by "ASC" or "DESC"
	 */
	public void sortBy(String orderBy) {
		boolean ascendant = true;

		String sortOrder;
		String orientationOrder = null;

		// Split order by param to get the column name and "desc" or "asc" parameter
		String[] orderArray = orderBy.split(" ");
		if (orderArray.length > 1) {
			orientationOrder = orderArray[1].trim();
		}
		sortOrder = orderArray[0];

		// Retrieve order
		if (orientationOrder != null && orientationOrder.equals("DESC")) {
			ascendant = false;
		}
		// Retrieve index of column to sort
		final int columnIndex = getColumnIndexOrThrow(sortOrder);

		// Sort rows values
		rowsComparator = new RowsComparator(columnIndex, ascendant);
		if (!ascendant) {
			// RowsComparator always orders ascending. Descending order comes from reversing it
			// here.
			rowsComparator = Collections.reverseOrder(rowsComparator);
		}
		Collections.sort(values, rowsComparator);

		// Prepare alpha indexer for fast lookup of first occurrence
		if (ascendant) {
			// The index map uses the same direction as the rows, so sections appear in list order.
			alphaIndexer = new TreeMap<String, Integer>(CollectionUtils.alphaNumericComparator);
		} else {
			alphaIndexer = new TreeMap<String, Integer>(Collections.reverseOrder(CollectionUtils.alphaNumericComparator));
		}

		// Every sorted cursor needs a bpm column, and also a duration column unless sorting by
		// bpm. Otherwise this throws.
		if (columnIndex == getColumnIndexOrThrow("bpm")) {
			constructBPMIndexer(ascendant, columnIndex);
		} else if (columnIndex == getColumnIndexOrThrow("duration")) {
			constructDurationIndexer(ascendant, columnIndex);
		} else {
			constructAlphaNumericIndexer(ascendant, columnIndex);
		}
		sections = alphaIndexer.keySet().toArray(new String[alphaIndexer.keySet().size()]);
	}

	/**
	 * Construct a {@link TreeMap} in which keys represent BPM values and Stock the position of
	 * the first match
	 * @param ascendant if songs are ordered in ascendant or descendant
	 * @param bpmColumnIndex the column index of bpm column
	 */
	private void constructBPMIndexer(boolean ascendant, final int bpmColumnIndex) {
		// Buckets are 10 BPM wide, and each key maps to the first row of its bucket. The step only
		// moves one way, which relies on the rows being sorted in the same direction.
		int currentStep = ascendant ? 0 : -1;

		for (int i = 0; i < values.size(); i++) {
			final String bpmStr = values.get(i)[bpmColumnIndex];

			// A single space marks a missing BPM, and those rows share the " N/A" key.
			if(!bpmStr.equals(" ")) {
				// Decimals are dropped, so "127.9" counts as 127.
				int currentBPM = (int) Double.parseDouble(bpmStr);
				if (ascendant) {
					// Ascending buckets cover [step, step+10). For example, 120 and 125 go to
					// "120", while 130 goes to "130".
					while (currentBPM >= (currentStep + 10)) {
						currentStep = currentStep + 10;
					}
					if (!alphaIndexer.containsKey("" + currentStep)) {
						alphaIndexer.put("" + currentStep, i);
					}
				} else {
					if (currentStep < 0) {
						// The first row sets the start to its value rounded down to ten. Buckets
						// here cover [step, step+10), so 130 goes to "130" and 125 to "120".
						currentStep = currentBPM / 10 * 10;
					}
					while (currentBPM < currentStep) {
						currentStep = currentStep - 10;
					}
					if (!alphaIndexer.containsKey("" + currentStep)) {
						alphaIndexer.put("" + currentStep, i);
					}
				}
			} else {
				// when bpm is not applicable
				if (!alphaIndexer.containsKey(" N/A")) {
					alphaIndexer.put(" N/A", i);
				}
			}
		}
	}

	/**
	 * Construct a {@link TreeMap} in which keys represent duration values and Stock the position of
	 * the first match
	 * @param ascendant if songs are ordered in ascendant or descendant
	 * @param durationColumnIndex the column index of duration column
	 */
	private void constructDurationIndexer(boolean ascendant, final int durationColumnIndex) {
		// Steps are 60000 wide and labelled in minutes, so durations are read as milliseconds.
		int currentStep = ascendant ? 0 : -1;

		for (int i = 0; i < values.size(); i++) {
			final String durationStr = values.get(i)[durationColumnIndex];
			// Every duration must be integer text. Unlike bpm there is no placeholder, and
			// anything else throws.
			final int durationInt = Integer.parseInt(durationStr);
			if (ascendant) {
				// In ascending order, 185000 and exactly 180000 both give "3 min".
				while (durationInt >= (currentStep + 60000)) {
					currentStep = currentStep + 60000;
				}
				int min = currentStep / 60000;
				if (!alphaIndexer.containsKey(min + " min")) {
					alphaIndexer.put(min + " min", i);
				}
			} else {
				if (currentStep < 0) {
					// Descending order starts at the first value rounded down to a whole minute,
					// so 185000 and 180000 both give "3 min".
					currentStep = durationInt / 60000 * 60000;
				}
				while (durationInt < currentStep) {
					currentStep = currentStep - 60000;
				}
				int min = currentStep / 60000;
				if (!alphaIndexer.containsKey(min + " min")) {
					alphaIndexer.put(min + " min", i);
				}
			}
		}
	}

	/**
	 * Construct a {@link TreeMap} in which keys represent the songs letters and Stock the position of
	 * the first match
	 * @param ascendant if songs are ordered in ascendant or descendant
	 * @param columnIndex the column index of tracking column (title or album)
	 */
	private void constructAlphaNumericIndexer(boolean ascendant, final int columnIndex) {
		for (int i = 0; i < values.size(); i++) {
			final String value = values.get(i)[columnIndex];
			// Each value needs at least one character, because a null or empty value throws.
			// Locale.ENGLISH keeps the upper-casing independent of the device locale.
			final String letter = value.substring(0, 1).toUpperCase(Locale.ENGLISH);

			// Handle all alphanumeric entries
			if (letter.matches("[a-zA-Z]")) {

				if (!alphaIndexer.containsKey(letter)) {
					alphaIndexer.put(letter, i); // add first occurrence of letter in list
				}
			} else {
				// Anything other than an ASCII letter goes under "#", including digits and
				// accented letters.
				if (!alphaIndexer.containsKey("#")) {
					alphaIndexer.put("#", i);
				}
			}
		}
	}

	// Called by the listView
	public int getPositionForSection(int section) {
		// A section outside the array maps to getCount(), the end of the list.
		return section >= 0 && section < sections.length ? alphaIndexer.get(sections[section]) : getCount();
	}

	public String[] getSections() {
		return sections;
	}

	public int getSectionForPosition(int position) {

		int indexSection = 0;
		// Returns the last section whose first row is at or before position. Entries are walked in
		// map order, which matches row order, and a position before the first section's row gives
		// -1.
		Iterator<Map.Entry<String, Integer>> it = alphaIndexer.entrySet().iterator();

		while (it.hasNext()) {
			final int firstElementIdx = it.next().getValue();
			if (firstElementIdx > position) {
				return indexSection - 1;
			} else {
				indexSection++;
			}
		}
		return indexSection - 1;
	}

	/**
	 * Compares rows on the value of a single column.
	 */
	private class RowsComparator implements Comparator<String[]> {

		private boolean ascendant;

		private int columnIndex;

		public RowsComparator(int columnToSort, boolean ascendant) {
			this.columnIndex = columnToSort;
			this.ascendant = ascendant;
		}

		public int compare(String[] row1, String[] row2) {
			final String row1Name = row1[columnIndex];
			final String row2Name = row2[columnIndex];
			return CollectionUtils.alphaNumericComparator.compare(row1Name, row2Name);
		}
	}

}
