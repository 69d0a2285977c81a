/*
 * Extends GridView to remember the column width and count given to its setters, so onMeasure can
 * size the grid itself when the parent leaves a dimension unspecified. On each draw, for the info
 * grid only, it raises any cell's left or right padding below 4 dp to 4 dp.
 */
package semaphore.stocktrade.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

import semaphore.stocktrade.TradeApp;
import semaphore.stocktrade.tradecore.R;

public class SimpleGridView extends GridView {
	
	/**
	 * Updated only through the two setter overrides below.
	 */
	int colWidth;
	int colCount;
	/**
	 * Converted from 4 dp to pixels once, when the class loads.
	 */
	static final int PADDING_LEFT = TradeApp.dipToPixel(4);
	static final int PADDING_RIGHT = TradeApp.dipToPixel(4);

	public SimpleGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SimpleGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SimpleGridView(Context context) {
		super(context);
	}

	@Override
	public void setColumnWidth(int columnWidth) {
		colWidth = columnWidth;
		super.setColumnWidth(columnWidth);
	}
	
	@Override
	public void setNumColumns(int numColumns) {
		colCount = numColumns;
		super.setNumColumns(numColumns);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        ListAdapter adapter = super.getAdapter();
		if (adapter == null) {
            return;
        }
        final int measuredWidth = super.getMeasuredWidth();
		int specWidth = measuredWidth;
		// With an unspecified width, the minimum is cells plus per-column padding, plus one extra
		// column width and the scrollbar. For a 100 px column, 3 columns and 4 px padding on each
		// side, that is 300 + 24 + 100 + scrollbar width.
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			int minWidth = colWidth * colCount 											// Item size
					+ (super.getPaddingLeft() + super.getPaddingRight()) * colCount 	// Item's padding
					+ colWidth 															// Margin for scrollbar
					+ getVerticalScrollbarWidth();										// ScrollBar
			if ( specWidth < minWidth )
				specWidth = minWidth;
		}
		int specHeight = super.getMeasuredHeight();
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            // A partial last row counts as a row, so 7 items in 3 columns take 3 rows. Each row adds
            // cell height, vertical padding and 1, and the header is added once.
            specHeight = (adapter.getCount() + colCount - 1) / colCount * (SearchResultForm.gridCellHeight + (super.getPaddingTop() + super.getPaddingBottom()) + 1) + SearchResultForm.gridHeaderHeight;
        }
		// Replaces the size super.onMeasure recorded, using the values worked out above.
		super.setMeasuredDimension(specWidth, specHeight);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		adjustCellPadding("[PADTEST] onDraw");
	}

	void adjustCellPadding(String msg) {
		final int childCount = getChildCount();
		// Only the grid with id gvInfoGrid gets this padding.
		if ( getId() == R.id.gvInfoGrid && childCount > 0 ) {
			for ( int i = 0 ; i < childCount ; i++ ){
				View childView = getChildAt(i);
				if ( childView != null ) {
					// Top and bottom padding are kept; only a left or right side below 4 dp is
					// raised.
					if ( (childView.getPaddingLeft() < PADDING_LEFT || childView.getPaddingRight() < PADDING_RIGHT) ) {
						childView.setPadding(PADDING_LEFT, childView.getPaddingTop(), PADDING_RIGHT, childView.getPaddingBottom());
					}
				}
			}
		}
	}
}
