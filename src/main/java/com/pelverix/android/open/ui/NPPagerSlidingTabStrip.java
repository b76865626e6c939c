/*
 * Keeps a row of equal-width NPTabButtons in step with a ViewPager. setViewPager builds the tabs
 * and registers an inner PageListener. That listener stores the scroll position and offset, which
 * onDraw reads to slide the underline between tabs; it also marks the selected tab and forwards
 * every event to an optional delegate. The adapter must already be set on the pager when
 * setViewPager is called.
 */
package com.pelverix.android.open.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.pelverix.android.ui.elements.NPTabButton;

/**
 * A row of tabs, one per page of a ViewPager, with an underline under the current page that
 * follows the scrolling. Tabs show the adapter's icons when it is an IconTabProvider, else they
 * are blank. A tap on a tab selects its page.
 */
public class NPPagerSlidingTabStrip extends HorizontalScrollView
{
	public static interface IconTabProvider
	{
		int getPageIconResId(int position);
	}

	private final LinearLayout tabsContainer;
	private final Paint indicatorPaint = new Paint();
	private final int indicatorHeight;
	private final PageListener pageListener = new PageListener();
	/**
	 * Optional delegate that receives every pager event after the strip has updated itself.
	 */
	private ViewPager.OnPageChangeListener delegatePageListener;
	private ViewPager pager;
	/**
	 * These two fields place the underline: at offset 0 it sits under the tab at currentPosition,
	 * and at 0.5 it is halfway toward the next tab.
	 */
	private int currentPosition = 0;
	private float currentPositionOffset = 0f;

	public NPPagerSlidingTabStrip(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Filling the viewport lets the weighted tabs stretch to the full width.
		// setWillNotDraw(false) is needed because a ViewGroup otherwise skips onDraw, where the
		// underline is drawn.
		setFillViewport(true);
		setWillNotDraw(false);
		setHorizontalScrollBarEnabled(false);

		this.tabsContainer = new LinearLayout(context);
		this.tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		addView(this.tabsContainer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// 3 dp converted to pixels and truncated to an int.
		this.indicatorHeight = (int) (3 * getResources().getDisplayMetrics().density);
	}

	/**
	 * Builds one tab per page and follows the pager from now on.
	 */
	public void setViewPager(ViewPager pager)
	{
		this.pager = pager;
		final PagerAdapter adapter = pager.getAdapter();
		if (adapter == null)
		{
			throw new IllegalStateException("ViewPager does not have adapter instance.");
		}
		// The strip depends on this listener for every later scroll and selection update.
		pager.addOnPageChangeListener(this.pageListener);

		this.tabsContainer.removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++)
		{
			final NPTabButton tab = new NPTabButton(getContext());
			if (adapter instanceof IconTabProvider)
			{
				tab.setImageResource(((IconTabProvider) adapter).getPageIconResId(i));
			}
			// Copied into a final local so that each click listener captures its own page index.
			final int position = i;
			tab.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					NPPagerSlidingTabStrip.this.pager.setCurrentItem(position);
				}
			});
			// Width 0 with weight 1 gives every tab an equal share of the row's width.
			this.tabsContainer.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
		}

		// The underline and the selection start at the pager's current page, with no scroll event
		// needed.
		this.currentPosition = pager.getCurrentItem();
		updateSelection(this.currentPosition);
	}

	/**
	 * The listener gets every event of the pager the strip follows.
	 */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener)
	{
		this.delegatePageListener = listener;
	}

	public void setIndicatorColor(int color)
	{
		this.indicatorPaint.setColor(color);
		invalidate();
	}

	public View getTabView(int position)
	{
		return this.tabsContainer.getChildAt(position);
	}

	private void updateSelection(int selected)
	{
		for (int i = 0; i < this.tabsContainer.getChildCount(); i++)
		{
			this.tabsContainer.getChildAt(i).setSelected(i == selected);
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		final View current = this.tabsContainer.getChildAt(this.currentPosition);
		if (current == null)
		{
			return;
		}
		float left = current.getLeft();
		float right = current.getRight();
		// next is null past the last tab, and then the underline stays under current.
		final View next = this.tabsContainer.getChildAt(this.currentPosition + 1);
		if (this.currentPositionOffset > 0f && next != null)
		{
			// Both edges are interpolated linearly: with current at 0–100 px, next at 100–200 px
			// and offset 0.25, the underline spans 25–125 px.
			left += (next.getLeft() - left) * this.currentPositionOffset;
			right += (next.getRight() - right) * this.currentPositionOffset;
		}
		// The underline is drawn along the strip's bottom edge and is indicatorHeight pixels tall.
		canvas.drawRect(left, getHeight() - this.indicatorHeight, right, getHeight(), this.indicatorPaint);
	}

	private final class PageListener implements ViewPager.OnPageChangeListener
	{
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{
			currentPosition = position;
			currentPositionOffset = positionOffset;
			invalidate();

			if (delegatePageListener != null)
			{
				delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageSelected(int position)
		{
			updateSelection(position);

			if (delegatePageListener != null)
			{
				delegatePageListener.onPageSelected(position);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state)
		{
			// When the pager goes idle, the offset is reset and the position is read from the
			// pager. This snaps the underline exactly under the settled page, even if the last
			// scroll event left a fractional offset.
			if (state == ViewPager.SCROLL_STATE_IDLE)
			{
				currentPosition = pager.getCurrentItem();
				currentPositionOffset = 0f;
				invalidate();
			}

			if (delegatePageListener != null)
			{
				delegatePageListener.onPageScrollStateChanged(state);
			}
		}
	}
}
