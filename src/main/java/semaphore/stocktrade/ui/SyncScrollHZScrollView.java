/*
 * Keeps a group of horizontal scroll views at the same x offset. Each view registers under an id
 * in the shared static SyncMng list, and any scroll change of a view calls doSync, which scrolls
 * every other registered view to the same x. A counter of programmatic scrolls lets doSync skip
 * the scroll callbacks raised by its own scrollTo calls, so one user scroll does not bounce back
 * and forth between views.
 */
package semaphore.stocktrade.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import java.util.ArrayList;

public class SyncScrollHZScrollView extends HorizontalScrollView {
	
	/**
	 * Id used to find and replace this view's entry; 0 until register is called.
	 */
	private int viewID = 0;
	
	public SyncScrollHZScrollView(Context context) {
		super(context);
	}

	public SyncScrollHZScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SyncScrollHZScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context,attrs,defStyle);
	}
	
	/**
	 * Passing first as true clears all earlier registrations before adding this view.
	 */
	public void register(int id, boolean first) {
		this.viewID = id;
		SyncMng.register(this, id, first);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		SyncMng.doSync(this.viewID, l);
	}

	static class SyncMng {
		
		private static ArrayList<SyncScrollHZScrollView> notifyViews = new ArrayList<SyncScrollHZScrollView>();		
		private static Integer nRequestSync = 0;
		
		public static void register(SyncScrollHZScrollView view, int viewID, boolean onReset) {

			if(view == null) return;
			if(onReset == true) resetViews();
			if(notifyViews == null) return;

			synchronized(notifyViews) {
				boolean found = false;
				// Walking backward lets null entries be removed without skipping the next element;
				// a view with the same id replaces the old entry in place.
				for(int i=notifyViews.size()-1; i>=0; i--) {
					SyncScrollHZScrollView hzView = notifyViews.get(i);
					
					if(hzView != null) {
						if(hzView.viewID == viewID) {		// 기존에 등록된게 있다면 교체한다
							notifyViews.set(i, view);
							found = true;
							break;
						}
					} else {
						notifyViews.remove(i);
					}
				}
				
				if( !found ) notifyViews.add(view);
			}
		}
		
		public static void doSync(int viewID, int scrollX) {

			if(notifyViews == null || notifyViews.size() <= 0) return;
		
			// A nonzero count means this callback comes from one of the scrollTo calls below; it
			// is consumed and not spread further.
			if( !isEmptyReq()) {		// 동기화 요청 중이면 건너뛴다
				popReq();          
				return;
			}
			// A scroll with no pending count starts a new round from zero.
			resetReq();
			
			synchronized(notifyViews) {
				for(SyncScrollHZScrollView v : notifyViews) {
					if(v != null && v.viewID != viewID) {
						// One count per view scrolled, to absorb the scroll callback raised in
						// that view.
						pushReq();
						v.scrollTo(scrollX, 0);
					}
				}
			}
		}

		public static void resetViews() {
			if(notifyViews == null) notifyViews = new ArrayList<SyncScrollHZScrollView>();
			
			synchronized(notifyViews) {
				notifyViews.clear();			
			}
		}
	

		public static boolean isEmptyReq() {
			synchronized (nRequestSync) {
				return !(nRequestSync > 0);
			}
		}

		public static void pushReq(){
			synchronized (nRequestSync) {
				nRequestSync++;
			}
		}

		public static void popReq() {
			synchronized (nRequestSync) {
				nRequestSync--;
			}
		}

		public static void resetReq() {
			synchronized (nRequestSync) {
				nRequestSync = 0;
			}
		}
	}
}
