/*
 * Shows the rows of one search query as a two-part grid: a one-column list of stock names beside a
 * scrolling grid of the query's fields, with an optional summary list and input area on top. The
 * query is looked up by the launching Intent's title. onCreate builds two GridData holders, one
 * for names and one for field values, and each pushes changes to the GridAdapters registered on
 * it. onAccountChanged clears them and sends the query with the shared handler as reply target;
 * each MSG_SEARCH_RESULT batch is appended until the batch marked last re-enables the refresh
 * button. Tapping a name publishes that StockData through TradeMain and then finishes, shows a
 * notice or opens StockDataForm, while a long press always opens StockDataForm. The options menu
 * copies the listed stocks into one of ten favourite pages through SiseAgent, and a date picker
 * and stock selector feed the top input area.
 */
package semaphore.stocktrade.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import semaphore.stocktrade.TradeApp;
import semaphore.stocktrade.core.SearchIntent;
import semaphore.stocktrade.core.SecureAccountActivity;
import semaphore.stocktrade.core.StockCodeMng;
import semaphore.stocktrade.core.StockData;
import semaphore.stocktrade.core.TradeAccount;
import semaphore.stocktrade.core.TradeSession;
import semaphore.stocktrade.sise.SiseAgent;
import semaphore.stocktrade.sise.SisePacket;
import semaphore.stocktrade.tradecore.R;
import semaphore.stocktrade.util.Util;
import semaphore.stocktrade.util.ZCrypto;
import semaphore.stocktrade.util.mlog;

/**
 * Acts as its own click, long-click and date-set listener, so the name grid, refresh button,
 * checkbox and date picker all route back into this instance.
 */
public class SearchResultForm extends SecureAccountActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, DatePickerDialog.OnDateSetListener{

	/**
	 * onCreateDialog and onPrepareDialog handle only this id, building the date picker and
	 * refreshing its date.
	 */
	public static final int DATE_DIALOG_ID = 0;

	/**
	 * Private handler code; when the start-up checks fail it runs confirmExit with arg1 as the
	 * error number and obj as the text.
	 */
	private static final int MSG_CONFIRM_EXIT = 427;
	/**
	 * Request code for the stock-selection activity; onActivityResult consumes only replies
	 * carrying it.
	 */
	private static final int SELECT_STOCK_ACT           = 34564;

	private GridView gvStockList;
	private GridView gvGridInfo;
	
	private GridView gvGridInfoFixed;
	
	/**
	 * Holds the stock rows behind the name column; its single header "종목명" makes each row exactly
	 * one cell.
	 */
	protected GridData dStock;
	/**
	 * Holds the same rows behind the field grid, with the query's field names as column keys.
	 */
	protected GridData dInfo;
	/**
	 * stockListAdapter and infoGridAdapter draw data cells, while the two Fixed adapters draw
	 * header cells from the same GridData.
	 */
	protected GridAdapter stockListAdapter;
	protected GridAdapter stockListAdapterFixed;
	protected GridAdapter infoGridAdapter;
	protected GridAdapter infoGridAdapterFixed;
	
	/**
	 * Disabled while a request is in flight; it is re-enabled by the last data batch or by the
	 * 10-second MSG_ENABLE_REFRESH_BUTTON fallback.
	 */
	Button btnRefresh;
	
	private static int inFlag;


	private static Resources resources;
	/**
	 * When false, the next onResume skips confirmAccount once. selectStockForSearch clears it so
	 * that returning from stock selection does not re-ask, and onResume sets it back to true.
	 */
	static boolean bConfirmAccount = true;
	/**
	 * When non-empty, the favourites menu title gets a suffix, and choosing that item only shows
	 * this text in an alert.
	 */
	public static String replaceBuyInfoToTongMenu = "";
	
	
	/**
	 * Favourite page chosen in the dialog, 1 to 10; 0 means none has been chosen yet, and
	 * sendToFavlist rejects it.
	 */
	private static int selectedFavPageNo = 0;
	/**
	 * Static labels for the ten favourite pages, built once in onCreate and reused by later
	 * instances.
	 */
	private static String[] favPageitems = null;

	private static int cellLimit = 1000;

	/**
	 * Pixel heights read by the static GridAdapter; onCreate derives them from 45 dp and 40 dp,
	 * for example 90 and 80 px at density 2.0.
	 */
	public static int gridHeaderHeight;
	public static int gridCellHeight;
	
	private static int initCount = 0;
	private static String packageName;

	static int callerDateDlg;

	
	SyncScrollHZScrollView srollviewInfo;
	SyncScrollHZScrollView srollviewInfoFixed;
	/**
	 * Copied from TradeApp.swi in onCreate; a value of zero or below schedules the delayed exit
	 * message.
	 */
	public static int switchMode;
	
	/**
	 * Looked up by title in onCreate; this is also what getIntent() returns inside this class.
	 */
	private SearchIntent query;
	/**
	 * Read from the query in onResume; it decides whether a tap opens StockDataForm instead of
	 * handing the stock back.
	 */
	private boolean showDetail;
	


	/******************* 상단 추가 *****************/
	private ListView gridViewTop;
	/**
	 * Shows or hides the top summary list, and also the input area when top input is enabled. Its
	 * text is "상단" with top input and "총합" without it.
	 */
	private CheckBox checkboxTotalDisplay;
	/**
	 * Fed a key/value map by MSG_SEARCH_RESULT_TOPDATA and extended with the computed total in the
	 * MSG_SEARCH_RESULT_ETCDATA case.
	 */
	private StockDataAdapter listAdapter;
	/**
	 * Initialised and shown only when query.topInputOption is enabled; date and stock selections
	 * are written into it.
	 */
	private SearchResultFormTopInput llTopInputArea;

	/**
	 * 필터링. null이 아닌경우 해당 필드값에 extraFilterString이 포함된 종목만 선택가능.
	 */
	private String extraFilterFieldName = null;
	private String extraFilterString = null;



	/**
	 * Central dispatcher for this form: it is passed as the reply target to TradeSession and
	 * SiseAgent, and the form posts its own delayed messages to it. Created without a Looper
	 * argument, it is bound to the thread that constructs the activity.
	 */
	private final Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch ( msg.what) {
			case TradeSession.MSG_SEARCH_RESULT: {
				mlog.h("MSG_SEARCH_RESULT rcv");
				
				// Drops any queued RESET_RESULT_DATA so a pending reset cannot wipe the rows that
				// are arriving.
				handler.removeMessages(RESET_RESULT_DATA);


				// arg2 marks whether this batch is the last; earlier batches are appended without
				// re-enabling refresh.
				int searchFlag = msg.arg2;
				StockData[] result = (StockData[]) msg.obj;
				
				// Non-empty batches are appended to both grids; an empty batch leaves the existing
				// rows untouched.
				if (result != null && result.length > 0) {
					setStockDatas(result);
				} else {
					if (gvStockList.getCount() <= 0) {
						Log.d("lcw", "SearchResultForm, nodata received");
					}
					
				}
				
				listAdapter.notifyDataSetChanged();
				
				// On the final batch, refresh is re-enabled and the query is re-read through its
				// own "title" extra.
				if (searchFlag == TradeSession.ARGS_LAST_DATA) {
					setEnableRefreshButton();
					
					String title = Util.guardNull(getIntent().getStringExtra("title"));
					query = TradeSession.getInstance().getSearchQuery(title);
					
					// For agent name "kb" and the "보유잔고" query, a second request asks for current
					// prices for all loaded rows, locking refresh again for up to 10 seconds.
					if (TradeApp.AgentName.equals("kb")) {
						if (title.equals("보유잔고")) {
							btnRefresh.setEnabled(false);
							handler.sendEmptyMessageDelayed( TradeSession.MSG_ENABLE_REFRESH_BUTTON, 10 * 1000);
							TradeApp.showProgress(query.getTableName(), "자료 수신 중입니다.", null );
							TradeSession.getInstance().sendTR(TradeApp.AgentName+"현재가조회", dStock.getData(), handler);
						}
					}
					
				}
				break;
			}

			case MSG_CONFIRM_EXIT: {
				confirmExit(msg.arg1+"", (String)msg.obj);
				break;
			}
			
			case RESET_RESULT_DATA:
				resetResultData();
				break;

			// Code 9900 re-runs the query the same way the refresh button does, including the
			// top-input completeness check.
			case 9900:
				mlog.h("9900 rcv");
				reRequest();
				break;

			case SiseAgent.MSG_ADDFAVORLIST_RES:
				resAddFavorlist(msg);
				break;
				
			case TradeSession.MSG_SEARCH_REQ_SELECT_STOCK: 
				selectStockForSearch();
				break;
				
			// msg.obj maps stock number to current price text. Example: price 10,000 × 100 shares
			// gives 평가금액 1,000,000. Market "10" adds tax 3,000, and 150000 bps gives a sell fee of
			// 150 and, on 매입금액 900,000, a buy fee of 130. 평가손익 is then 96,720 and the rate about
			// 10.75.
			case TradeSession.MSG_SEARCH_RESULT_ETCDATA: 
				if (TradeApp.AgentName.equals("kb")) {
					StockData[] arrTargetStockData = dStock.getData();
					
					HashMap<String, String> priceInfo = (HashMap<String, String>) msg.obj;
					
					double total평가손익 = 0;
					
					for (int i=0;i<arrTargetStockData.length;i++) {
						mlog.h("20160425 종목============"+arrTargetStockData[i].getValue("종목명"));
						int 현재가 = Util.tryParseInt(priceInfo.get(arrTargetStockData[i].getStockNo()));
						int 보유수량 = Util.tryParseInt(arrTargetStockData[i].getValue("보유수량"));
						int 매입금액 = Util.tryParseInt(arrTargetStockData[i].getValue("매입금액"));
						int 신용이자 = Util.tryParseInt(arrTargetStockData[i].getValue("신용이자"));
						
						int 평가금액 = 현재가 * 보유수량;
						
						mlog.h("20160425 현재가="+현재가);
						mlog.h("20160425 보유수량"+보유수량);
						mlog.h("20160425 매입금액="+매입금액);
						mlog.h("20160425 신용이자="+신용이자);
						mlog.h("20160425 평가금액="+평가금액);
						
						double 세금b = get세금(arrTargetStockData[i].getValue("주문시장코드"), 평가금액);
						mlog.h("20160425 세금b="+세금b);
						double 수수료bps = get수수료(arrTargetStockData[i].getValue("주문시장코드"));
						
						// Dividing by 10, casting to int and multiplying back truncates the fee to
						// a multiple of 10. 1,000,000 × 150000 / 10^9 = 150 stays 150, while
						// 900,000 gives 135, which becomes 130.
						double sellfee =(int) ((평가금액*수수료bps/1000000000/10))*10;//평가금액 * (수수료 bps/10^9)/10;
						mlog.h("20160425 sellfee ="+sellfee);
						double buyfee = (int) (매입금액*수수료bps/1000000000/10)*10;//매입금액 * (수수료 bps/10^9)/10;
						mlog.h("20160425 buyfee ="+buyfee);
						
						int 수수료 = (int) (sellfee + buyfee );
						
						mlog.h("20160425 수수료 ="+수수료);
						
						// Each row's result is added to a running total, written to the top list
						// as "01|총평가손익" after the loop.
						double 평가손익 = (평가금액 - 매입금액 - 세금b - 수수료 - 신용이자);
						total평가손익 += 평가손익;
						
						double 수익률 = 평가손익 / 매입금액 * 100;
						
						mlog.h("20160425 평가손익 ="+평가손익);
						mlog.h("20160425 손익률" + 수익률);
						
						String 수익률str = TradeMain.dfRate.format(수익률);
						// A zero 매입금액 makes the double division infinite or NaN, so the displayed
						// rate is forced to "0.00" then, and also when 평가손익 is zero.
						if(평가손익 == 0 || 매입금액 == 0 ){
							수익률str = "0.00";
						}
						
						arrTargetStockData[i].setValue("현재가", TradeMain.dfPrice.format(현재가));
						arrTargetStockData[i].setValue("평가금액", TradeMain.dfPrice.format(평가금액));
						arrTargetStockData[i].setValue("평가손익", TradeMain.dfPrice.format(평가손익));
						arrTargetStockData[i].setValue("손익률", 수익률str + "%");
						
						// A colour is stored only when getSignColor returns a non-empty value;
						// otherwise the row keeps whatever colour it already had.
						String 평가손익Color = TradeMain.getSignColor(String.valueOf(평가손익));
						if (!Util.isEmpty(평가손익Color)) {
							arrTargetStockData[i].setColorValue("평가손익KeyShowUDColor", 평가손익Color);
						}
						String 손익률Color = TradeMain.getSignColor(String.valueOf(수익률));
						if (!Util.isEmpty(손익률Color)) {
							arrTargetStockData[i].setColorValue("손익률KeyShowUDColor", 손익률Color);
						} 
						
					}
					
					// dInfo now holds dStock's own array, so both grids show the same updated
					// objects; dStock is then notified so the name column redraws.
					dInfo.setData(arrTargetStockData);
					
					dStock.notifyDataChanged();
					//여기서 총평가손익을 구한다.
					HashMap<String, String> userInfo = listAdapter.getData();
					userInfo.put("01|총평가손익", TradeMain.dfPrice.format(total평가손익));
					String 총평가손익Color = TradeMain.getSignColor(String.valueOf(total평가손익));
					if (!Util.isEmpty(총평가손익Color)) {
						userInfo.put("01|총평가손익KeyShowUDColor", 총평가손익Color);
					}
					
					listAdapter.setData(userInfo, true);
					
				}
				
				break;
				
			// With top input enabled, the checkbox becomes "상단" and stays visible even when the
			// list is empty. Otherwise the list and the "총합" checkbox appear only when the list
			// has entries.
			case TradeSession.MSG_SEARCH_RESULT_TOPDATA : 
				if (gridViewTop != null && listAdapter != null) {
					if (msg.arg2 == TradeSession.ARGS_LAST_DATA)
						setEnableRefreshButton();
					HashMap<String, String> userInfo = (HashMap<String, String>) msg.obj;
					listAdapter.setData(userInfo, true);

					if (query.topInputOption.isEnabled()) {
						checkboxTotalDisplay.setText("상단");
						checkboxTotalDisplay.setVisibility(View.VISIBLE);
						checkboxTotalDisplay.setChecked(true);
						if (llTopInputArea != null) {
							llTopInputArea.setVisibility(checkboxTotalDisplay.isChecked() ? View.VISIBLE : View.GONE);
						}
						if (listAdapter.getCount() > 0) {
							gridViewTop.setVisibility(View.VISIBLE);	
						}
					} else {
						if (listAdapter.getCount() > 0) {
							gridViewTop.setVisibility(View.VISIBLE);
							checkboxTotalDisplay.setText("총합");
							checkboxTotalDisplay.setVisibility(View.VISIBLE);
							checkboxTotalDisplay.setChecked(true);
						} else {
							gridViewTop.setVisibility(View.GONE);
							checkboxTotalDisplay.setVisibility(View.GONE);
							checkboxTotalDisplay.setChecked(false);
						}
					}
					
				}
				break;

			// Fallback posted 10 seconds after a request, so the refresh button cannot stay
			// disabled when no last batch arrives.
			case TradeSession.MSG_ENABLE_REFRESH_BUTTON:
				setEnableRefreshButton();
				break;
			}
		}
	};

	/**
	 * 주문시장코드별 세금 계산
	 */
	double get세금(String marketCode, int 평가금액) {
		mlog.h("20160425 주문시장코드=" + marketCode + ", 평가금액=" + 평가금액);
		int 세금;
		// Code "10" is 0.15% truncated and counted twice; "20", "40" and "60" are 0.3%; "30" is
		// 0.5%. Any other code, including "50", returns 0. For 1,000,000, "10" gives 1,500 + 1,500
		// = 3,000 and "30" gives 5,000.
		if (marketCode.equals("10")) {
			final int tax = (int) (평가금액 * 0.0015);
			세금 = tax + tax;
		} else if (marketCode.equals("20")) {
			세금 = (int) (평가금액 * 0.003);
		} else if (marketCode.equals("30")) {
			세금 = (int) (평가금액 * 0.005);
		} else if (marketCode.equals("40") || marketCode.equals("60")) {
			세금 = (int) (평가금액 * 0.003);
		} else {
			return 0.0;
		}
		return 세금;
	}

	/**
	 * 계좌 부가정보(":" 구분)에서 주문시장코드별 수수료(bps)를 가져옴
	 */
	double get수수료(String marketCode) {
		// The account extra field is ":"-separated and needs at least 6 parts, or every fee is 0.
		if (getSelectedAccount().getExtraField().split(":").length < 6) {
			return 0.0;
		}
		// Parts 0 to 5 of the split field hold the rates for codes "10" to "60" in order, so
		// "1:2:3:4:5:6" with code "30" yields 3.0. An unknown code yields "", which fails parsing
		// and returns 0.0.
		final String fee = marketCode.equals("10") ? getSelectedAccount().getExtraField().split(":")[0]
				: marketCode.equals("20") ? getSelectedAccount().getExtraField().split(":")[1]
				: marketCode.equals("30") ? getSelectedAccount().getExtraField().split(":")[2]
				: marketCode.equals("40") ? getSelectedAccount().getExtraField().split(":")[3]
				: marketCode.equals("50") ? getSelectedAccount().getExtraField().split(":")[4]
				: marketCode.equals("60") ? getSelectedAccount().getExtraField().split(":")[5] : "";
		double 수수료 = 0.0;
		try {
			수수료 = Double.parseDouble(fee);
		} catch (NumberFormatException e) {
			mlog.h("tmpvar err");
		}
		return 수수료;
	}

	/**
	 * Used for message 9900 and mirrors the refresh button. It stops with an alert while the top
	 * input reports a missing selection; otherwise it resends through onAccountChanged.
	 */
	void reRequest() {
		if (confirmAccount()) {

			if (query != null && query.topInputOption != null && query.topInputOption.isEnabled()) {
				final String msg = query.topInputOption.isSelectCompleted();
				if (!Util.isEmpty(msg)) {
					TradeApp.showAlert(null, msg);
					return;
				}
			}
			onAccountChanged(getSelectedAccount());
		}
	}

	/**
	 * Gives other objects this form's handler as a reply target.
	 */
	public Handler getHandler() {
		return handler;
	}


	/**
	 * Row store shared by a pair of adapters. header holds the column keys looked up in each
	 * StockData, dynamicHeader holds optional display labels, and data holds the rows. Changes
	 * reach only the adapters registered through setNotify.
	 */
	private static class GridData {
		private String[] header = new String[0];
		private String[] dynamicHeader = new String[0];
		private static final StockData[] EMPTY = new StockData[0];
		private StockData[] data = EMPTY;
		
		private ArrayList<GridAdapter> notify = new ArrayList<GridAdapter>();

		void setHeader(String[] header) {
			if(header == null || header.length <= 0) {
				/* 무시 */
			} else {
				this.header = header;
			}
		}
		
		/**
		 * Display labels are accepted only when key headers exist and both counts match; otherwise
		 * the previous labels stay.
		 */
		void setDynamicHeader(String[] header) {
			if(this.header == null || this.header.length <= 0 ||
					header == null || header.length <= 0) {
				/* 무시 */
			} else {
				if (this.header.length == header.length)
				this.dynamicHeader = header;
			}
		}
		
		int getHeaderSize() {
			return (header != null && header.length > 0) ? header.length : 0;
		}
		
		public StockData[] getData() {
			return data;
		}
		
		/**
		 * null becomes the shared empty array, so size checks never see null; the registered
		 * adapters are then notified.
		 */
		void setData(StockData[] data){
			this.data = (data == null) ? EMPTY : data;
			notifyDataChanged();
		}
		
		int getDataSize() {
			return (data != null && data.length > 0) ? data.length : 0;
		}

		public String getHeader(int index) {
			if(header == null || header.length <= 0 || index < 0 || index >= header.length) {
				return "";
			}
			return header[index];
		}
		
		public String getDynamicHeader(int index) {
			if(header == null || header.length <= 0) {
				return "";
			}
			if (dynamicHeader == null || dynamicHeader.length <= 0) {
				return "";
			}
			if (header.length != dynamicHeader.length || index < 0 || index >= dynamicHeader.length) {
				return "";
			}

			return Util.guardNull(dynamicHeader[index]);
		}
		
		/**
		 * Cell text is the row's value under the column key; guardNull turns a null value into "".
		 */
		public String getData(int rowIndex, int colIndex) {
			if (data == null || data.length <= 0 || rowIndex < 0 || rowIndex >= data.length || colIndex < 0) {
				return "";
			}
			return Util.guardNull(data[rowIndex].getValue(header[colIndex]));
		}

		public StockData getStockData(int index) {
			if (data == null || data.length <= 0) {
				return null;
			}
			
			return data[index];
		}
		
		public String getStockName(int rowIndex) {
			if (data == null || data.length <= 0) {
				return "";
			}
			final StockData item = data[rowIndex];
			return item == null ? "" : Util.guardNull(item.getCompanyName());
		}

		/**
		 * Returns the colour tag stored under the column key, which GridAdapter compares with "UP"
		 * and "DOWN".
		 */
		public String getColor(int rowIndex, int colIndex) {
			if (data == null || data.length <= 0 || rowIndex < 0 || rowIndex >= data.length || colIndex < 0) {
				return "";
			}
			final StockData item = data[rowIndex];
			return item == null ? "" : Util.guardNull(item.getColorValue(getHeader(colIndex)));
		}
		
		/**
		 * Appends newData after the existing rows in a fresh array, so 3 rows plus a batch of 2
		 * gives 5 in arrival order. newData must not be null.
		 */
		void mergeStockData(StockData[] newData){
			StockData[] temp1 = new StockData[data.length];
			if (data.length > 0) {
				System.arraycopy(data, 0, temp1, 0, data.length);
			}
			data = new StockData[temp1.length + newData.length];
			if (temp1.length > 0) {
				System.arraycopy(temp1, 0, data, 0, temp1.length);
			}
			System.arraycopy(newData, 0, data, temp1.length, newData.length);
			
			notifyDataChanged();
		}
		
		void setNotify(GridAdapter adapter) {
			notify.add(adapter);
		}
		
		/**
		 * Tells each registered adapter to redraw, skipping null entries.
		 */
		void notifyDataChanged() {
			if (notify == null || notify.size() <= 0) {
				return;
			}
			
			for (GridAdapter item : notify) {
				if (item == null) {
					continue;
				}
				item.notifyDataSetChanged();
			}
		}
	}

	/**
	 * One BaseAdapter class serves four cell kinds, chosen by type. The two fixed kinds render
	 * header labels, TYPE_VAR_STOCKNAME renders one name per row, and TYPE_VAR_COLUMNDATA renders
	 * one value per row-and-column cell in row-major order.
	 */
	private static class GridAdapter extends BaseAdapter {

		public static final int TYPE_FIXED_STOCKNAME = 0;
		public static final int TYPE_FIXED_COLNAME   = 1;
		public static final int TYPE_VAR_STOCKNAME   = 2;
		public static final int TYPE_VAR_COLUMNDATA  = 3;
		
		private int type;
		private Context mContext;
		
		private GridData gridData = null;
		
		public GridAdapter(Context context, int type,  GridData data) {
			mContext = context;
			this.type = type;
			gridData = data;
		}
		
		public GridData getGridData() {
			return gridData;
		}
		
		/**
		 * 그리드안에 셀이 모두 몇개 들어 있는가?
		 */
		public int getCount() {
			// Header kinds count one cell per header, while data kinds count rows × headers. So 4
			// rows and 5 fields give 20 cells, and the name grid, with its one header, gives one
			// cell per row.
			return type == TYPE_FIXED_STOCKNAME || type ==TYPE_FIXED_COLNAME ? gridData.getHeaderSize() :  gridData.getDataSize()*gridData.getHeaderSize();
		}

		public Object getItem(int position) {
			if(position < 0 || gridData == null) {
				return null;
			}
			
			// Position is used directly as the row index, which matches the single-column name
			// grid that onItemClick reads through getItemAtPosition.
			return gridData.getStockData(position);
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			TextView textView;
			if (convertView == null) {
				textView = new TextView(mContext);
			}
			else  {
				textView = (TextView) convertView;
			}
		
			// Views are recycled, so padding, colour and size are reset on every call before the
			// type-specific styling; otherwise an up or down colour would stay on a reused cell.
			textView.setId(position);
			textView.setPadding(01, 02, 01, 02);
			textView.setTextColor(Color.WHITE);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
			
			String text = "";
			switch(type) {
			case TYPE_FIXED_STOCKNAME :
			case TYPE_FIXED_COLNAME : {
				
				String dynamicText = gridData.getDynamicHeader(position);
				// A non-empty dynamic label overrides the key header.
				text = !Util.isEmpty(dynamicText) ? dynamicText : gridData.getHeader(position);
				textView.setGravity(Gravity.CENTER);
				textView.setHeight(gridHeaderHeight);
				textView.setBackgroundColor(Color.argb(200, 150, 150, 150));
				break;
			}
			
			case TYPE_VAR_STOCKNAME : {
				text = gridData.getStockName(position);
				textView.setBackgroundColor(Color.argb(80, 150, 150, 150));
				textView.setGravity(Gravity.CENTER);
				textView.setPadding(0, 0, 0, 0);
				textView.setHeight(gridCellHeight);
				
				break;
			}
			
			case TYPE_VAR_COLUMNDATA :
			default : {
				// Row-major split: with 5 headers, position 12 is row 2, column 2.
				final int row = position / gridData.getHeaderSize();
				final int col = position%gridData.getHeaderSize();
				
				text = gridData.getData(row,col);
				
				textView.setBackgroundColor(Color.argb(70, 150, 150, 150));
				textView.setPadding(3, 0, 3, 0);
				textView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				
				String color = gridData.getColor(row,col);
				// Tags other than "UP" and "DOWN" keep the white set above.
				if(color.equals("UP")) {
					textView.setTextColor(TradeMain.colorUp);
				} else if(color.equals("DOWN")) {
					textView.setTextColor(TradeMain.colorDown);
				}
				
				textView.setHeight(gridCellHeight);
				break;
			}
			
			}
			textView.setText(text);
			
			return textView;
			
		}

	}

	/**
	 * Order matters here. The GridData holders and adapters are created before the grids are
	 * bound, and the query must be found before the field grid is sized from its field names. A
	 * missing session or query finishes the activity at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_res);

		super.initAccountPanel();
		
		btnRefresh = (Button) findViewById(R.id.btnShowInfo);
		btnRefresh.setOnClickListener(this);

		resources = getResources();
		gridHeaderHeight = (int) (45 * resources.getDisplayMetrics().density);
		gridCellHeight = (int) (40 * resources.getDisplayMetrics().density);
		switchMode = TradeApp.swi;

		dStock = new GridData();
		dInfo = new GridData();
		stockListAdapterFixed = new GridAdapter(this, GridAdapter.TYPE_FIXED_STOCKNAME, dStock);
		stockListAdapter = new GridAdapter(this, GridAdapter.TYPE_VAR_STOCKNAME, dStock);
		infoGridAdapterFixed = new GridAdapter(this, GridAdapter.TYPE_FIXED_COLNAME, dInfo);
		infoGridAdapter = new GridAdapter(this, GridAdapter.TYPE_VAR_COLUMNDATA, dInfo);

		srollviewInfo = new SyncScrollHZScrollView(this);
		srollviewInfoFixed = new SyncScrollHZScrollView(this);
		
		dStock.setNotify(stockListAdapter);
		dInfo.setNotify(infoGridAdapter);
		// Wraps to 0 just below Integer.MAX_VALUE so repeated creation cannot push it past the int
		// range.
		if (++initCount == Integer.MAX_VALUE-1)
			initCount = 0;

		packageName = getPackageName();


		cellLimit = 64;

		gvStockList = (GridView) findViewById(R.id.gvStockList);
		gvStockList.setColumnWidth(TradeApp.dipToPixel(100));
		gvStockList.setNumColumns(1);
		gvStockList.setVerticalScrollBarEnabled(false);
		gvStockList.setAdapter(stockListAdapter);

		gvStockList.setOnItemClickListener(this);
		gvStockList.setOnItemLongClickListener(this);
		GridView gvStockListFixed = (GridView) findViewById(R.id.gvStockListFixed);
		gvStockListFixed.setColumnWidth(TradeApp.dipToPixel(100));
		gvStockListFixed.setNumColumns(1);
		gvStockListFixed.setVerticalScrollBarEnabled(false);
		gvStockListFixed.setAdapter(stockListAdapterFixed);

		// The key gives the name column exactly one column; GridAdapter reads the names through
		// getCompanyName.
		dStock.setHeader(new String[]{"종목명"});

		final String errorText = TradeApp.er;
		final ZCrypto crypto = TradeApp.cr;
		final String title = Util.guardNull(super.getIntent().getStringExtra("title"));

		if (TradeSession.getInstance() == null) {
			finish();
			return;
		}
		// The title extra of the launching Intent selects which SearchIntent this form displays.
		query = TradeSession.getInstance().getSearchQuery(title);
		if (query == null) {
			finish();
			return;
		}
		Log.i("lcw", "SearchResultForm: targetPage="+query.targetPage);
		final String seed = TradeApp.as;

		((TextView) findViewById(R.id.title)).setText(title);
		// Titles longer than eight characters are condensed horizontally to 92%.
		if (!Util.isEmpty(title) && title.length() > 8) {
			((TextView) findViewById(R.id.title)).setTextScaleX(0.92f);
		} else {
			((TextView) findViewById(R.id.title)).setTextScaleX(1.0f);
		}
		gvGridInfo = (GridView) findViewById(R.id.gvInfoGrid);
		gvGridInfo.setColumnWidth(TradeApp.dipToPixel(110));
		gvGridInfo.setNumColumns(query.getFieldNames().length);
		// The field grid is disabled, so only taps on the name column reach onItemClick.
		gvGridInfo.setEnabled(false);
		gvGridInfo.setAdapter(infoGridAdapter);
		
		gvGridInfoFixed = (GridView) findViewById(R.id.gvInfoGridFixed);
		gvGridInfoFixed.setColumnWidth(TradeApp.dipToPixel(110));
		gvGridInfoFixed.setNumColumns(query.getFieldNames().length);
		gvGridInfoFixed.setEnabled(false);
		gvGridInfoFixed.setAdapter(infoGridAdapterFixed);
		dInfo.setHeader(query.getFieldNames());

		srollviewInfo = ((SyncScrollHZScrollView)findViewById(R.id.srollviewInfo));
		srollviewInfo.register(R.id.srollviewInfo, true);
		srollviewInfoFixed = ((SyncScrollHZScrollView)findViewById(R.id.srollviewInfoFixed));
		srollviewInfoFixed.register(R.id.srollviewInfoFixed, false);
		
		// A non-positive switch mode or an empty TradeApp.as schedules MSG_CONFIRM_EXIT 600 ms
		// later with code 90, which logs out and ends the program.
		if (switchMode <= 0 || Util.isEmpty(seed)) {
			// 잘못된 접근임을 알려주고, 종료 시킨다.
			final Message m = new Message();
			m.what = MSG_CONFIRM_EXIT;
			m.arg1 = 90;
			m.obj = TradeApp.er2;
			handler.sendMessageDelayed(m,  600);
		}


		/***************************** 상단 영역 *****************************/
		gridViewTop = (ListView) findViewById(R.id.infoGridTopData);
		// The top list starts hidden; it appears when MSG_SEARCH_RESULT_TOPDATA brings entries.
		listAdapter = new StockDataAdapter(getLayoutInflater());
		gridViewTop.setAdapter(listAdapter);
		gridViewTop.setVisibility(View.GONE);

		checkboxTotalDisplay = (CheckBox) findViewById(R.id.chkTotalDisplay);
		checkboxTotalDisplay.setVisibility(View.GONE);
		checkboxTotalDisplay.setChecked(false);
		checkboxTotalDisplay.setOnClickListener(this);

		// Top input options are reset to defaults before setTopInput reads them to build the area.
		if (query.topInputOption != null) {
			query.topInputOption.resetDefault();
		}
		llTopInputArea = (SearchResultFormTopInput) findViewById(R.id.llTopInputArea);
		setTopInput();
		/***************************** 상단 영역 *****************************/


		if (!Util.isEmpty("cookie") && inFlag != 0 && !Util.isEmpty(seed)) {
			"cookie".equals(seed);
		}
		
		/* 관심종목 추가 관련 정보 생성 **********************************************************/
		selectedFavPageNo = 0;
		
		// Labels run from "관심종목 1" to "관심종목 10"; index i maps to page i+1.
		if (favPageitems == null) {
			favPageitems = new String[10];
			
			for (int i=0; i < favPageitems.length; i++) {
				favPageitems[i] = String.format("관심종목 %d", i+1);
			}
		}
		/* 관심종목 추가 관련 정보 생성 **********************************************************/
	}


	@Override
	protected void onStart() {
		super.onStart();	
		
		// Clears the action on the launching Intent rather than on the query, because getIntent is
		// overridden.
		super.getIntent().setAction("");
			
	}

	/**
	 * Handles taps on the name column only. Each tapped row gets the query's target page unless it
	 * carries "타켓페이지설정무시" = "YES" and already has a page of its own. The row is then published
	 * through TradeMain.selectStockData before the method decides how to leave the screen.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		
		if (parent == gvStockList){
			final StockData item = (StockData) parent.getItemAtPosition(position);
			if (item == null) {
				return;
			}
			
			String ignoreTargetPage = item.getValue("타켓페이지설정무시");
			
			if (ignoreTargetPage!=null && ignoreTargetPage.equals("YES")) {
				Log.d("lcw", "ignoreTargetPage="+ignoreTargetPage+", item.tartgetPage="+item.tartgetPage);
				if (item.tartgetPage == TradeMain.NO_PAGE) {
					item.tartgetPage = this.query.targetPage;
				}
				
			} else {
				item.tartgetPage = this.query.targetPage;
				
			}
			
			TradeMain.selectStockData(item);
			
			// With a target page and showDetail on, a one-character order type finishes the form
			// and a longer one is shown as a notice; with no order type the form stays open.
			if (item.tartgetPage != TradeMain.NO_PAGE && showDetail) {
				String orderType = item.getValue(TradeMain.orderType);
				Log.i("lcw", "SearchResultForm: orderType="+orderType);
				if (orderType != null) {
					if (orderType.length() == 1)
						finish();
					else {
						TradeApp.showNotify(orderType);
					}
				}
				return;
			} else if (!showDetail) {
				if (!Util.isValidStockNo(item.getStockNo())) {
					TradeApp.showNotify("증권통에서 거래 할 수 없는 종목입니다.");
					return;
				}
				if (extraFilterFieldName != null && extraFilterString != null) {
					if (!item.getValue(extraFilterFieldName).contains(extraFilterString)) {
						TradeApp.showNotify("선택할 수  없는 종목입니다.");
						return;
					}
				}
				
				if (item.tartgetPage == TradeMain.NO_PAGE || !query.autoOrderTypeSelection) {
					item.removeValue(TradeMain.orderType);
				}
			} else if (item != null) {
				// Reached only with showDetail on and no target page; the detail form opens for
				// the same query title.
				Intent intent = new Intent(this, StockDataForm.class);
				intent.putExtra("title", super.getIntent().getStringExtra("title"));
				startActivity(intent);
				return;
			}
			

			finish();
		}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		if (parent == gvStockList){
			StockData item = (StockData) parent.getItemAtPosition(position);
			if (item == null) {
				return false;
			}

			TradeMain.selectStockData(item);
			
			Intent intent = new Intent(this, StockDataForm.class);
			intent.putExtra("title", super.getIntent().getStringExtra("title"));
			startActivity(intent);
			return true;
		}
		return false;
	}

	/**
	 * Appends a batch to both holders. When the query has dynamic field names, the field-header
	 * grid takes them as labels and is registered to redraw with dInfo.
	 */
	protected void setStockDatas(final StockData[] array){

		if (getIntent() != null && getIntent().countDynamicFieldNames() > 0) {
			dInfo.setDynamicHeader(getIntent().getDynamicFieldNames());
			dInfo.setNotify(infoGridAdapterFixed);
		}
		dInfo.mergeStockData(array);
		
		dStock.mergeStockData(array);
		
		
		dStock.notifyDataChanged();
		dInfo.notifyDataChanged();


		mlog.h("setStockDatas....");
	}

	void setEnableRefreshButton() {
		btnRefresh.setEnabled(true);
	}

	/**
	 * Logs out first, then shows a non-cancellable dialog. Its button finishes this form, asks
	 * TradeSession to exit the program and ends the process. Exceptions while building the dialog
	 * are swallowed.
	 */
	private void confirmExit(final String errno, final String errtxt) {
		Log.e("lcw", getClass().getSimpleName()+" ["+errno+"]"+errtxt);

		try{
			TradeSession.getInstance().doLogout(true);
			
			final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setTitle("확인");
			alertDialogBuilder.setCancelable(false);

			alertDialogBuilder
			.setMessage(errtxt)
			.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (which == AlertDialog.BUTTON_POSITIVE) {
						SearchResultForm.this.finish();
						TradeSession.getInstance().doExitProgram();
						System.runFinalization();
						System.exit(0);
					}
				}
			}).show();
		}catch (Exception e) {
		}
	}

	public void onClick(View view) {
		if (view.getId() == R.id.btnShowInfo) {
			if (confirmAccount()) {
				
				if (query != null && query.topInputOption != null && query.topInputOption.isEnabled()) {
					final String msg = query.topInputOption.isSelectCompleted();
					if (!Util.isEmpty(msg)) {
						TradeApp.showAlert(null, msg);
						return;
					}
				}
				onAccountChanged(getSelectedAccount());
			}
			
		} else if (view.getId() == R.id.chkTotalDisplay) {
			// The checkbox shows or hides the top list, and also the input area when top input is
			// enabled.
			gridViewTop.setVisibility(checkboxTotalDisplay.isChecked() ? View.VISIBLE : View.GONE);
			if (query.topInputOption.isEnabled()) llTopInputArea.setVisibility(checkboxTotalDisplay.isChecked() ? View.VISIBLE : View.GONE);
		} else {
			// All other clicks go to the parent class.
			super.onClick(view);
		}
	}


	/**
	 * Starts a fresh search for the given account. It returns false without sending when the
	 * account is missing, its encrypted password is empty, or the top input is incomplete.
	 * Otherwise it clears all rows, locks refresh, sends the query's TR code with this handler as
	 * reply target and shows progress.
	 */
	@Override
	protected boolean onAccountChanged(final TradeAccount newAccount) {
		
		if (newAccount == null || Util.isEmpty(newAccount.getEncryptedPassword())) {
			return false;
		}

		/********* 상단 처리 ********/
		if (query != null && query.topInputOption != null && query.topInputOption.isEnabled()) {
			final String msg = query.topInputOption.isSelectCompleted();
			if (!Util.isEmpty(msg)) {
				return false;
			}
		}
		
		
		doResetResultData();
		
		btnRefresh.setEnabled(false);
		handler.sendEmptyMessageDelayed( TradeSession.MSG_ENABLE_REFRESH_BUTTON, 10 * 1000);
		
		TradeSession.getInstance().sendSearchQuery(query.getTrCode(), handler);
		TradeApp.showProgress(query.getTableName(), "자료 수신 중입니다.", null);
		
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Skipped once after selectStockForSearch, because the flag is set back to true right
		// after.
		if (bConfirmAccount) {
			confirmAccount();
		}

		bConfirmAccount = true;
		
		// These getIntent calls read the query, not the launching Intent.
		showDetail = getIntent().getBooleanExtra("showDetailOnClick", false);
		extraFilterFieldName = getIntent().getStringExtra("extraFilterFieldName");
		extraFilterString = getIntent().getStringExtra("extraFilterString");
		Log.i("lcw", "showDetailOnClick="+showDetail);
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	// /////////////////////////////////////////////////////////////////////////////////////////////
	// 메뉴처리 부분
	// /////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onBackPressed() {
		// Clears the shared selection so the screens shown next see no stock picked.
		TradeMain.selectStockData(null);
		boolean backToTab = getIntent().getBooleanExtra("fromOrderTab", false);
		// Unless the form was launched from the order tab, the main screen switches to the 조회 tab
		// before this form closes.
		if (!backToTab) {
			TradeMain.setNewTabIndex(TradeMain.getTabIndex_조회());
		}
		finish();
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.searchresultmenu, menu);

		final MenuItem item = menu.findItem(R.id.addfavlist);
		if (item != null) {
			// The favourites item is visible only when the query enables it.
			item.setVisible(query.enableAddFavlistMenu);
			if (!Util.isEmpty(replaceBuyInfoToTongMenu)) {
				item.setTitle(item.getTitle() + "(지원중지*)");
				item.setTitleCondensed(item.getTitleCondensed() + "(지원중지*)");
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == R.id.addfavlist) {
			selectTargetFavlist();
			return true;
		}
		
		return false;

	}

	/**
	 * Asks which of the ten favourite pages to fill. The title image shows the holdings variant
	 * when the query names a holding-volume field. Picking an entry dismisses the dialog, stores
	 * the 1-based page and sends at once.
	 */
	private void selectTargetFavlist() {
		if (!Util.isEmpty(replaceBuyInfoToTongMenu)) {
			TradeApp.showAlert("증권통에 매수정보 업데이트", replaceBuyInfoToTongMenu);
			return;
		}

		if (query == null || gvStockList == null || gvStockList.getCount() <= 0) {
			showToast("추가할 잔고목록이 없습니다. 확인바랍니다.");
			return;
		}
		
		selectedFavPageNo =0;
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);

		int iLogo = R.drawable.alert_addtofavlist_onlyjongmok;
		if (!Util.isEmpty(query.titleHoldingVol)) {
			iLogo = R.drawable.alert_addtofavlist;
		}

		final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View stlogo = inflater.inflate(R.layout.single_choice, null);

		((ImageView) stlogo.findViewById(R.id.imgTitle)).setImageResource(iLogo);
		builder.setCustomTitle(stlogo);
		builder.setSingleChoiceItems(favPageitems, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dlg, final int which) {
				dlg.dismiss();
				selectedFavPageNo = which+1;
				sendToFavlist();
			}
		});
		builder.create().show();
	}

	private void sendToFavlist() {
		if (query == null || gvStockList == null || gvStockList.getCount() <= 0) {
			showToast("추가할 잔고 목록이 없습니다. 확인바랍니다.");
			return;
		}

		// Accepts only pages 1 to 10, the range the dialog produces.
		if (!(selectedFavPageNo >= 1 && selectedFavPageNo <= 10)) {
			showToast("선택한 관심종목 페이지가 없습니다. 확인하세요");
			Log.e("lcw", "선택한 관심종록 페이지 번호 에러. selectedFavPageNo="+selectedFavPageNo);
			return;
		}

		final SisePacket.FavorListInfo info = new SisePacket.FavorListInfo();
		info.favorPage = selectedFavPageNo;

		String stockNo;
		for (int i=0; i < gvStockList.getCount(); i++) {
			StockData item = (StockData) gvStockList.getItemAtPosition(i);
			if (item == null) continue;

			int vol = 0;
			int avg = 0;
			// Volume and average price are sent only when the query names both fields; otherwise
			// each stock goes with 0 and 0. The average price has its decimal part removed before
			// parsing.
			if (!Util.isEmpty(query.titleHoldingVol) && !Util.isEmpty(query.titleBuyAvgPrice)) {
				vol = Util.tryParseInt0(item.getValue(query.titleHoldingVol));
				avg = Util.tryParseInt0(Util.truncDecimalPlace(item.getValue(query.titleBuyAvgPrice)));
			}

			stockNo = item.getStockNo();
			// Rows without a valid stock number are skipped, so a list of only invalid rows ends
			// in the empty-list toast below.
			if (Util.isValidStockNo(stockNo)) {
				info.add(stockNo, vol, avg);
			}
		}

		if (info.favorCnt == 0) {
			showToast("추가할 잔고목록이 없습니다. 확인 바랍니다.");
			return;
		}

		Log.d("lcw", "selectedFavPageNo="+selectedFavPageNo+", 관심종목추가 cnt="+info.favorCnt);
		SiseAgent.getInstance().sendFavorList(info, handler);
	}

	private void resAddFavorlist(Message msg) {
		// The reply text in msg.obj gets the "msg:" prefix and is shown in both outcomes.
		final String errorTxt = "msg:"+((String)msg.obj);
		final String addedText = "잔고종목을 관심종목에 추가하였습니다.\n("+errorTxt+")";
		
		// arg1 0 shows the added message held in addedText. Any other code shows the failure text
		// with that code.
		String str = (msg.arg1 == 0) ? addedText : "관심종목추가에 실패하였습니다.\n(code:"+msg.arg1+", "+errorTxt+")";
		
		showToast(str);
		Log.d("lcw", str);
	}

	private void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	@Override
	protected boolean resetResultData() {
		return doResetResultData();
	}


	/**
	 * Returns false until the holders and the top adapter exist. Otherwise it empties both grids,
	 * which notifies their adapters, and clears the top list.
	 */
	boolean doResetResultData() {

		if ((dInfo== null || dStock == null) || listAdapter == null) {
			Log.e("lcw", "doResetResultData() : listAdapter is null");
			return false;
		}

		dInfo.setData(null);
		dStock.setData(null);

		listAdapter.setData((HashMap<String, String>) null, true);
		return true;
	}


	/**
	 * Hides the input area when top input is off. Otherwise it wires the area to this handler and
	 * activity, relabels refresh to "조회", shows the "상단" checkbox checked and has the area update
	 * its controls.
	 */
	void setTopInput() {
		if (query == null || llTopInputArea == null) {
			return;
		}
		
		if (!query.topInputOption.isEnabled()) {
			llTopInputArea.setVisibility(View.GONE);
			return;
		}
		
		llTopInputArea.init(handler, this);
		llTopInputArea.setVisibility(View.VISIBLE);
		btnRefresh.setText("조회");
		checkboxTotalDisplay.setText("상단");
		checkboxTotalDisplay.setVisibility(View.VISIBLE);
		checkboxTotalDisplay.setChecked(true);
		llTopInputArea.updateControls();
	}
	
	/**
	 * Covariant override, so SearchIntent is an Intent subtype. Every getIntent() call in this
	 * class returns the query found in onCreate, which is null before that lookup or when it
	 * failed; super.getIntent() is used wherever the launching Intent is needed.
	 */
	public SearchIntent getIntent() {
		return query;
	}


	/**
	 * 종목선택화면의 선택결과를 받음
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only stock-selection replies that carry data are handled here, and only when top input
		// is enabled. A positive code with a non-empty name goes to setJongmok, and a page number
		// of 0 or more updates TradeMain.currentFavoritePage.
		if (requestCode == SELECT_STOCK_ACT && data != null) {
			if (query.topInputOption.isEnabled() && llTopInputArea != null) {
				                    
				int stockCode = data.getIntExtra("stockCode", -1);
				String companyName = data.getStringExtra("companyName");
				
				if (stockCode > 0 && !Util.isEmpty(companyName)) {
					llTopInputArea.setJongmok(Util.makeSimpleStockCode(StockCodeMng.convertStrStockCode(stockCode)), companyName);
				}
				
				int currentPageNo = data.getIntExtra("currentFavoritePage", -1);
				if (currentPageNo >= 0)
					TradeMain.currentFavoritePage = currentPageNo;
				
			}
			return;
		}
		// Other request codes, and stock-selection replies without data, fall through to the
		// parent.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	/**
	 * Opens the stock selector by its action string, passing the current favourite page, and
	 * suppresses the account check on the next resume.
	 */
	public void selectStockForSearch() {
		Intent intent = new Intent("semaphore.stockguru.SelectStock");
		intent.putExtra("currentFavoritePage", TradeMain.currentFavoritePage);
		
		startActivityForResult(intent, SELECT_STOCK_ACT);
		bConfirmAccount = false;
	}
	
	/*달력*/
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
						  int dayOfMonth) {
		if (llTopInputArea == null) {
			return;
		}

		final StringBuilder sb = new StringBuilder();

		// Builds an eight-character year-month-day string. monthOfYear is zero-based, so 0 becomes
		// "01", and day 5 becomes "05".
		sb.append(year).append(Util.makeZeroFilledDigit((monthOfYear+1), 2)).append(Util.makeZeroFilledDigit(dayOfMonth, 2));
		llTopInputArea.setDate(sb.toString());
	}

	@Override
	protected Dialog onCreateDialog(final int id) {

		switch (id) {

		case DATE_DIALOG_ID: { // 달력 날짜가져옴
			final Calendar c = Calendar.getInstance();

			// Initialised to today; onPrepareDialog resets its date each time it is shown.
			return new DatePickerDialog(this, this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		}

		}

		return null;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		switch (id) {

		case DATE_DIALOG_ID: { 
			final DatePickerDialog date = (DatePickerDialog) dialog;
			
			if (dialog != null) {
				
				// Uses the area's displayed date when it is exactly eight characters, splitting
				// year, month and day by position and turning the month back to zero-based;
				// anything else falls back to today.
				String ymd = (llTopInputArea != null) ? llTopInputArea.getNowDispDate() : "";
				if ( !Util.isEmpty(ymd) && ymd.length() == 8) {
					
					final int y = Util.tryParseInt0(ymd.substring(0, 4));
					final int d = Util.tryParseInt0(ymd.substring(6, 8));
					final int m = Util.tryParseInt0(ymd.substring(4, 6)) - 1;
					
					date.updateDate(y, m, d);
				} else {
					final Calendar c = Calendar.getInstance();
					date.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
				}
				
			}
			break;
		}
		}

	}
	
}
