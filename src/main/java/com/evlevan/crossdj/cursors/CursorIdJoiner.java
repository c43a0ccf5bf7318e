package com.evlevan.crossdj.cursors;

import android.database.Cursor;

import java.util.Iterator;

/**
 * This allows you to join 2 sorted cursors into a single cursor.
 * The final cursor contains the superset of all rows contained in
 * both input tables.
 */
public class CursorIdJoiner implements Iterator<CursorIdJoiner.Result>,
		Iterable<CursorIdJoiner.Result> {
	public enum Result {RIGHT, LEFT, BOTH}

	private Cursor mCursorLeft;
	private Cursor mCursorRight;
	private int mColumnIdLeft;       // must be LONG
	private int mColumnIdRight;      // must be LONG
	private Result mCompareResult;
	private boolean mCompareResultIsValid;

	/**
	 * Construct a CursorIdJoiner.  The input cursors must already be sorted by
	 * the columns that will be compared to each other.
	 *
	 * @param cursorLeft the left cursor to join
	 * @param cursorRight the right cursor to join
	 * @param columnIdPair An array of 2 containing
	 *    the column in the left cursor to compare, the column in the right cursor compare.
	 *    The columns contain the id of the table and must be in LONG.
	 */
	public CursorIdJoiner(Cursor cursorLeft, Cursor cursorRight, int[] columnIdPair) {
		if (columnIdPair.length != 2) {
			throw new IllegalArgumentException(
					"You must provide 2 columns to compare each Id in tables");
		}

		mCursorLeft = cursorLeft;
		mCursorRight = cursorRight;
		// An empty cursor counts as after last from the start, so its side is skipped.
		mCursorLeft.moveToFirst();
		mCursorRight.moveToFirst();
		mCompareResultIsValid = false;
		mColumnIdLeft = columnIdPair[0];
		mColumnIdRight = columnIdPair[1];
	}

	/**
	 * the list of merged rows from the two tables
	 */
	@Override
	public Iterator<Result> iterator() {
		// Returns itself, so the joiner can be iterated only once.
		return this;
	}


	/**
	 * True when there are more rows to return.
	 * @return true if there is at least one more row that can be returned from next(), false otherwise
	 */
	@Override
	public boolean hasNext() {
		if (mCompareResultIsValid) {
			boolean allCursorDone;
			switch (mCompareResult) {
				case BOTH:
					// A true value here means rows remain. After BOTH, each cursor will advance,
					// so rows remain unless both sit on their last row.
					allCursorDone = !mCursorLeft.isLast() || !mCursorRight.isLast();
					break;
				case LEFT:
					// After LEFT, only the left cursor advances. The right one still has rows
					// unless it is already past its end.
					allCursorDone = !mCursorLeft.isLast() || !mCursorRight.isAfterLast();
					break;
				case RIGHT:
					allCursorDone = !mCursorLeft.isAfterLast() || !mCursorRight.isLast();
					break;
				default:
					throw new IllegalStateException("bad value for mCompareResult, "
							+ mCompareResult);
			}
			return allCursorDone;
		}

		else {
			// the next hasn't been called yet
			boolean allCursorDone = !mCursorLeft.isAfterLast() || !mCursorRight.isAfterLast();
			return allCursorDone;
		}
	}

	/**
	 * Get the next row.
	 * @return a Result indicating which rows of the tables should be returned
	 * @throws IllegalStateException if you call next() when hasNext() is false
	 */
	@Override
	public Result next() {
		if (!hasNext()) {
			throw new IllegalStateException(
					"you must only call next() when hasNext() is true");
		}

		// Move the appropriate cursors. This will move the cursors the first
		// time next is called after construction of this joiner.
		incrementCursors();

		// compare the two current rows and see which of the two values is lesser
		// Which table is "lesser" determines which cursor will advance.

		assert hasNext();

		// See if there are either no more rows from one of the cursors or if this
		// was the end of the join. This is detected by looking at the Cursor.
		// Note that hasNext() uses a valid mCompareResult and returns false if there
		// are no more rows in both cursor.	The only way we can get here is
		// if hasNext() was true. Given that hasNext() is true, we know
		// that at least one of the two cursors must have more rows.
		boolean hasLeft = !mCursorLeft.isAfterLast();
		// Once one cursor is exhausted, the rest of the other is returned row by row.
		boolean hasRight = !mCursorRight.isAfterLast();
		if (hasLeft && hasRight) {
			// We have rows in both cursors, so read the current row of each one
			// and compare them.
			long curid1 = mCursorLeft.getLong(mColumnIdLeft);
			long curid2 = mCursorRight.getLong(mColumnIdRight);
			int compare_result = compareIds(curid1, curid2);

			// compareIds returns only -1, 0 or 1. For example, left 3 and right 5 give LEFT, so
			// only the left cursor moves on the next call. Equal ids are returned once, as BOTH.
			switch (compare_result) {
				case -1:
					// return row from left
					mCompareResult = Result.LEFT;
					break;
				case 0:
					// return row from both
					mCompareResult = Result.BOTH;
					break;
				case 1:
					// return row from right
					mCompareResult = Result.RIGHT;
					break;
			}
		} else if (hasLeft) {
			mCompareResult = Result.LEFT;
		} else {
			// No rows in the left cursor, so return the right.
			assert hasRight;
			mCompareResult = Result.RIGHT;
		}
		mCompareResultIsValid = true;
		return mCompareResult;
	}

	/**
	 * Increment the cursors to the next position based on the previously
	 * returned {@link Result}.  Before the first call to next() after
	 * construction of the instance, it is a NOP.
	 */
	private void incrementCursors() {
		// The previous result says which cursor or cursors it consumed, and only those move.
		if (mCompareResultIsValid) {
			switch (mCompareResult) {
				case BOTH:
					mCursorLeft.moveToNext();
					mCursorRight.moveToNext();
					break;
				case LEFT:
					mCursorLeft.moveToNext();
					break;
				case RIGHT:
					mCursorRight.moveToNext();
					break;
			}
			// Cleared so that hasNext() falls back to the after-last test until next() sets a new
			// result.
			mCompareResultIsValid = false;
		}
	}

	/**
	 * Not implemented.
	 */
	@Override
	public void remove() {
		throw new UnsupportedOperationException("not implemented");
	}

	/**
	 * Compares two ids.
	 *
	 * @param idLeft
	 * @param idRight
	 * @return an int less than 0 if the left id is less than the right id,
	 *		 0 if they are equal, and greater than 0 if the left id is greater
	 *		 than the right id.
	 */
	protected int compareIds(long idLeft, long idRight) {
		// Uses explicit comparisons instead of subtracting, since a long difference can overflow
		// or be cut when cast to int.
		if (idLeft == idRight) {
			return 0;
		} else if (idLeft < idRight) {
			return -1;
		} else {
			return 1;
		}
	}
}
