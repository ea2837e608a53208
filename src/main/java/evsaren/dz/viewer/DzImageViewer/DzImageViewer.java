/*
 * Shows the pages of a converted document as zoomable images, taken either from local files named
 * in the launching intent or from a conversion server. onCreate reads the intent, picks the mode
 * and starts ThreadImageList, which fills hisParam with the page list on a worker thread and posts
 * to ThreadImageListHandler on the main thread. That handler checks the result and calls
 * startDownloadImageThread for the current page. ThreadDownLoadImage then decodes a bitmap and
 * posts it to ThreadDownLoadImageHandler, which puts it in the zoom view and the preview. Workers
 * report failure only through dataCode's last error, and the handlers read it after the message
 * arrives, so every worker must set it before posting.
 */
package evsaren.dz.viewer.DzImageViewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import evsaren.dz.viewer.DzImageViewer.docuzen.HISParamparse;
import evsaren.dz.viewer.DzImageViewer.docuzen.SmallImage;
import evsaren.dz.viewer.DzImageViewer.docuzen.ViewTouchImage;
import evsaren.dz.viewer.DzImageViewer.docuzen.util.BitmapUtil;
import evsaren.dz.viewer.DzImageViewer.docuzen.util.StringUtil;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Implements OnCancelListener so that cancelling either progress dialog, the page-list one or the
 * download one, finishes the activity through onCancel.
 */
public class DzImageViewer extends Activity implements DialogInterface.OnCancelListener {

	/**
	 * Appended in ThreadImageList to any base URL that contains neither "convert.aspx" nor
	 * "demandConvert".
	 */
	public static final String XML_IMAGELIST_URL_POSTFIX = "/emp_sf/service.pe?primitive=COMMON_MO_ISSCONVERT&";
	/**
	 * Ends with "inlineId=", so makeResultUrl places the URL-encoded connect location and page id
	 * directly after it.
	 */
	public static final String GET_IMAGE_URL_POSTFIX = "/emp_sf/downloadProxy.pe?type=http&mdn=&encPwd=&isResize=N&inlineId=";
	private static final String LOCALVIEW_MODE = "localview";
	private static final String TAG = "DzViewer";
	/**
	 * If the longer side of a bitmap is above this many pixels, setZoomViewer leaves the preview
	 * empty.
	 */
	private static final int MAX_SMALLVIEW_DISPLAY = 2000;

	/**
	 * Direction constants stored in currentDirection by getNextImage and getPreImage.
	 */
	public static final int DIRECTION_NEXT = 1;
	public static final int DIRECTION_PRE = 2;
	public static final int DIRECTION_NONE = 0;

	/**
	 * Dialog id for the managed download dialog that onCreateDialog builds and stores in downDlg.
	 */
	private static final int ID_DIALOG_ID = 100;
	private ProgressDialog downDlg = null;
	/**
	 * Worker threads write the last error here and the main-thread handlers read it, so it is the
	 * only failure channel between them.
	 */
	public DataCode dataCode;
	private int currentDirection;
	/**
	 * Blocks reentry into getNextImage and getPreImage while one of them runs.
	 */
	private boolean isLoading = false;
	public int mImageTotalPage = 0; // 총이미지 페이지수
	/**
	 * Zero-based index into hisParam's page list; viewCurrentPage shows it plus one.
	 */
	public int mImageCurrentPage = 0;

	public int mImageTotalLayer = 0;
	public String mImageLayerName = "";
	/**
	 * One flag per CAD layer, indexed like the LayerName0..n-1 keys; created all true by
	 * makeLayerList and kept across dialogs.
	 */
	public boolean[] mLayerChecked = null;

	/**
	 * True when the intent's viewMode extra equals "localview", ignoring case; paths then come
	 * from localImgFileList and no URLs are built.
	 */
	private boolean localViewMode = false;
	private String baseDzcsUrl = null;
	@SuppressWarnings("unused")
	private String userId = null;
	@SuppressWarnings("unused")
	private String convRsltXml = null;
	private String url = "";
	private List<String> localImgFileList = null;
	/**
	 * Layer filter passed to getImageListByXml; stays null until the layer-filtered
	 * ThreadImageList constructor first runs.
	 */
	private List<String> layerNames = null;

	private LinearLayout toolBar = null;
	private Button pageText;
	private ImageButton btnPre;
	private ImageButton btnNext;
	private ImageButton btnPage;
	private Button btnLayer;
	private ViewTouchImage imageView;
	private SmallImage smallImage;
	private HISParamparse hisParam;

	public LinearLayout getToolBar() {
		return toolBar;
	}

	public Button getPageText() {
		return pageText;
	}

	public ImageButton getBtnPre() {
		return btnPre;
	}

	public ImageButton getBtnNext() {
		return btnNext;
	}

	Bitmap imageBitmap = null;
	/**
	 * Set to 1 by ThreadDownLoadImage when it starts and back to 0 by its handler.
	 */
	int isDownloading = 0;
	HashMap<String, String> mParamList = new HashMap<String, String>();
	ArrayList<HashMap<String, String>> mImageList = new ArrayList<HashMap<String, String>>();
	String[] arr;

	/**
	 * Layout and view ids are looked up by name at runtime through getResourceIdFromString, so
	 * each name here must exist in the app's resources.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(getResourceIdFromString(this.getApplicationContext(),
				"docuzen_image_layout", "layout"));

		dataCode = new DataCode(getApplicationContext());
		pageText = findViewById(getResourceIdFromString(
				getApplicationContext(), "page_text", "id"));
		btnPage = findViewById(getResourceIdFromString(
				getApplicationContext(), "btn_page", "id"));
		btnLayer = findViewById(getResourceIdFromString(
				getApplicationContext(), "btn_layer", "id"));
		btnPre = findViewById(getResourceIdFromString(
				getApplicationContext(), "btn_pre", "id"));
		btnNext = findViewById(getResourceIdFromString(
				getApplicationContext(), "btn_next", "id"));
		toolBar = findViewById(getResourceIdFromString(
				getApplicationContext(), "toolbar", "id"));
		// Listeners are attached inside try, so a button id that is not found ends in a toast and
		// log line instead of stopping onCreate.
		try {
			btnPre.setOnClickListener(EvtPreClicked);
			btnNext.setOnClickListener(EvtNextClicked);
			btnPage.setOnClickListener(EvtViewPageList);
			btnLayer.setOnClickListener(EvtViewLayerList);
		} catch (Exception e) {
			Toast.makeText(this, "ClickListener 등록 실패", Toast.LENGTH_SHORT).show();
			Log.e(TAG, "Fail setOnClickListener : " + e.getMessage());
		}
		imageView = findViewById(getResourceIdFromString(
				getApplicationContext(), "hisimage", "id"));
		smallImage = findViewById(getResourceIdFromString(
				getApplicationContext(), "previewimage", "id"));
		// UpdateCtrl(false) hides the toolbar and preview until the first page has been
		// downloaded.
		isDownloading = 0;
		mImageCurrentPage = 0;
		currentDirection = DIRECTION_NONE;
		UpdateCtrl(false);
		

		Intent intent = getIntent();
		// The constant is the receiver, so a missing viewMode extra gives false and selects server
		// mode.
		localViewMode = LOCALVIEW_MODE.equalsIgnoreCase(intent
				.getStringExtra("viewMode"));
		Log.i(TAG, "localViewMode = " + localViewMode);
		if (localViewMode) {
			localImgFileList = intent.getStringArrayListExtra("localImgFileList");
			hisParam = new HISParamparse();
		} else {
			url = intent.getStringExtra("URL");
			hisParam = new HISParamparse(url);
			// baseDzcsUrl Param이 있으면 우선적으로 baseDzcsUrl 을 사용함.
			Log.d(TAG, "baseDzcsUrl is Ture 11: "+StringUtil.checkNull(hisParam.getParam("baseDzcsUrl")).length());
			
			// A baseDzcsUrl parameter inside the URL extra takes priority over the intent's
			// baseDzcsUrl extra.
			if(StringUtil.checkNull(hisParam.getParam("baseDzcsUrl")).length()>0){
				baseDzcsUrl = hisParam.getParam("baseDzcsUrl");		
				Log.d(TAG,"baseDzcsUrl is Ture : " +baseDzcsUrl);
			}else{
				baseDzcsUrl = intent.getStringExtra("baseDzcsUrl");				
				Log.d(TAG,"baseDzcsUrl is False  : " +baseDzcsUrl);
			}			
		}

		if (!localViewMode) {
			Log.d(TAG, "baseDzcsUrl : " + baseDzcsUrl);
			Log.d(TAG, "userId : " + userId);
			Log.d(TAG, "convRsltXml : " + convRsltXml);
			Log.d(TAG, "url : " + url);
		}
		// The page total is still 0 here, so viewCurrentPage shows the no-pages message until the
		// list handler runs.
		startImageListThread();
		viewCurrentPage();
	}

	/**
	 * Fetches the page list again with only the given layers; the thread constructor copies the
	 * names and shows the progress dialog on the calling thread.
	 */
	public void startCADImageListThread(List<String> limitedLayerNames) {
		Thread imageListThread = new ThreadImageList(limitedLayerNames);
		imageListThread.setDaemon(true);
		imageListThread.start();
	}

	@Override
	/*
	 * 디바이스 회전했을 경우 이벤트 발생
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		imageView.init();
		imageView.isInit = false;
		if (smallImage != null) {
			smallImage.init();
			smallImage.isInit = false;
		}
		imageView.autoHiddenCtrl();
		UpdateCtrl(true);
		imageView.createTimer();
	}

	/**
	 * Builds the download URL for one page. Example: base "B", connectLocation "c/" and id "p1"
	 * give "B" + GET_IMAGE_URL_POSTFIX + "c%2Fp1&attachName=p1.jpg&st=" + the st parameter. Only
	 * the connect location plus id is URL-encoded.
	 */
	private String makeResultUrl(String imageIDParam)
			throws UnsupportedEncodingException {
		String imageResultUrl;
		String charSet = "UTF-8";
		Locale locale = getResources().getConfiguration().locale;
		Log.d(TAG,
				">>>>> locale.getLanguage() : " + locale.getLanguage());

		String connectUrl = null;
		if (StringUtil.checkNull(hisParam.getConvRsltParam("connectLocation")) != null) {
			Log.d(TAG,"connectLocation exists");
			connectUrl = hisParam.getConvRsltParam("connectLocation");
			connectUrl += imageIDParam;
 
		}

		imageResultUrl = StringUtil.checkNull(baseDzcsUrl)
				+ GET_IMAGE_URL_POSTFIX
				+ URLEncoder.encode(connectUrl, charSet) + "&attachName="+imageIDParam+".jpg" + "&st="
				+ hisParam.getParam("st");
		return imageResultUrl;
	}
	
	
	/**
	 * Same URL as makeResultUrl with "&cadlayer=" and the conversion result's LayerName parameter
	 * added at the end.
	 */
	private String makeResultUrlCAD(String imageIDParam)
			throws UnsupportedEncodingException {
		String imageResultUrl;
		String charSet = "UTF-8";
		Locale locale = getResources().getConfiguration().locale;
		Log.d(TAG,
				">>>>> locale.getLanguage() : " + locale.getLanguage());

		String connectUrl = null;
		if (StringUtil.checkNull(hisParam.getConvRsltParam("connectLocation")) != null) {
			Log.d(TAG,"connectLocation exists");
			connectUrl = hisParam.getConvRsltParam("connectLocation");
			connectUrl += imageIDParam;
 
		}

		imageResultUrl = StringUtil.checkNull(baseDzcsUrl)
				+ GET_IMAGE_URL_POSTFIX
				+ URLEncoder.encode(connectUrl, charSet) + "&attachName="+imageIDParam+".jpg" + "&st="
				+ hisParam.getParam("st")+"&cadlayer="+ hisParam.getConvRsltParam("LayerName");
		return imageResultUrl;
	}

	/**
	 * The list thread is a daemon, so it does not keep the process alive after the activity's
	 * threads end.
	 */
	public void startImageListThread() {
		Thread imageListThread = new ThreadImageList();
		imageListThread.setDaemon(true);
		imageListThread.start();
	}

	/**
	 * Must run on the main thread because it touches views and dialogs. It turns the page id into
	 * a URL (server mode only), recycles the bitmaps on screen, closes any open download dialog,
	 * hides controls, blanks the view, shows a fresh dialog and then starts the worker. If
	 * encoding fails the worker gets "" and reports its own failure.
	 */
	public void startDownloadImageThread(String imageIDParam) {
		
		try {
			if (!localViewMode) {
				imageIDParam = makeResultUrl(imageIDParam);
			}
			Log.d(TAG, "imageResultUrl : " + imageIDParam);
		} catch (UnsupportedEncodingException uee) {
			Log.e(TAG, "was threw UnsupportedEncodingException");
			imageIDParam = "";
		}
		setClearBitmap();
		if (downDlg != null && downDlg.isShowing()) {
			downDlg.dismiss();
			dismissDialog(ID_DIALOG_ID);
			removeDialog(ID_DIALOG_ID);
		}
		UpdateCtrl(false);
		// 페이지 로딩 시 이미지를 지운다.
		setZoomViewer(null);
		// showDialog is skipped once the activity is finishing, so no dialog is attached to a
		// window that is going away.
		if (!isFinishing()) {
			showDialog(ID_DIALOG_ID);
		}
		Thread downImageThread = new ThreadDownLoadImage(imageIDParam);

		downImageThread.setDaemon(true);
		downImageThread.start();
	}
	
	/**
	 * Same sequence as startDownloadImageThread, but the URL comes from makeResultUrlCAD and so
	 * carries the cadlayer parameter.
	 */
	public void startDownloadImageThreadCAD(String imageIDParam) {
		
		try {
			if (!localViewMode) {
				imageIDParam = makeResultUrlCAD(imageIDParam);
			}
			Log.d(TAG, "imageResultUrlCAD : " + imageIDParam);
		} catch (UnsupportedEncodingException uee) {
			Log.e(TAG, "was threw UnsupportedEncodingException");
			imageIDParam = "";
		}
		setClearBitmap();
		if (downDlg != null && downDlg.isShowing()) {
			downDlg.dismiss();
			dismissDialog(ID_DIALOG_ID);
			removeDialog(ID_DIALOG_ID);
		}
		UpdateCtrl(false);
		// 페이지 로딩 시 이미지를 지운다.
		setZoomViewer(null);
		if (!isFinishing()) {
			showDialog(ID_DIALOG_ID);
		}
		Thread downImageThread = new ThreadDownLoadImage(imageIDParam);

		downImageThread.setDaemon(true);
		downImageThread.start();
	}

	///////////////////////////////////////////////////////////////ImageList 변환

	ProgressDialog imageListDlg = null;

	class ThreadImageList extends Thread {
		
		/**
		 * Runs on the creating thread, which must be the main thread because the dialog is shown
		 * here; only run() executes on the worker.
		 */
		ThreadImageList() {
			imageListDlg = new ProgressDialog(DzImageViewer.this);
			imageListDlg.setOnCancelListener(DzImageViewer.this);
			imageListDlg.setMessage(dataCode.getDzmsgImageDownloadingMessage());
			imageListDlg.setCanceledOnTouchOutside(false);
			imageListDlg.show();
		}
		
		/**
		 * Refills the activity's layerNames in place; a null or empty argument leaves it empty.
		 */
		ThreadImageList(List<String> layerNames) {
			if (DzImageViewer.this.layerNames == null)
				DzImageViewer.this.layerNames = new ArrayList<String>();
			else DzImageViewer.this.layerNames.clear();
			
			if (layerNames != null && layerNames.size() > 0) DzImageViewer.this.layerNames.addAll(layerNames);
			
			imageListDlg = new ProgressDialog(DzImageViewer.this);
			imageListDlg.setOnCancelListener(DzImageViewer.this);
			imageListDlg.setMessage(dataCode.getDzmsgImageDownloadingMessage());
			imageListDlg.setCanceledOnTouchOutside(false);
			imageListDlg.show();
		}
		
		/**
		 * Resets the last error, fills hisParam from local paths or the server, and turns any
		 * exception into NOT_LOAD_IMAGE_LIST. An empty message is posted in every case, so the
		 * handler always runs and closes the dialog.
		 */
		public void run() {
			Log.d(TAG, "Run Start------------------");
			dataCode.setLastError(DataCode.NO_ERROR);
			String targetURL = null;
			try {
				if (localViewMode) {
					hisParam.initImageListOnLocal(localImgFileList);
				} else {
					// A base URL that already contains "convert.aspx" or "demandConvert" is
					// requested as-is. Any other base gets XML_IMAGELIST_URL_POSTFIX appended. A
					// null base throws here and is reported as NOT_LOAD_IMAGE_LIST.
					if (!baseDzcsUrl.contains("convert.aspx")&&
					    !baseDzcsUrl.contains("demandConvert")			
							){
						targetURL = baseDzcsUrl + XML_IMAGELIST_URL_POSTFIX;// 서비스 경로를 붙인다
					}else{
						targetURL = baseDzcsUrl;// 변환 URL 을 그대로 사용
					}
					hisParam.getImageListByXml(targetURL, layerNames);
				}
			} catch (Exception e) {
				e.printStackTrace();
				dataCode.setLastError(DataCode.NOT_LOAD_IMAGE_LIST);
			}
			Message msg = new Message();
			ThreadImageListHandler.sendMessage(msg);
		}// run()
	}

	/**
	 * Created on the activity's thread, so it handles messages on the main thread and may touch
	 * views. A nonzero conversion status finishes the activity with a toast. Otherwise a positive
	 * page count starts the first download, and an empty list map finishes with the server's msg
	 * text.
	 */
	Handler ThreadImageListHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				if (dataCode.getLastError() == DataCode.NO_ERROR) {
					if (hisParam.getImageListMap() != null
							&& 0 < hisParam.getImageListMap().size()) {
						String imageUrl = "";

						// 변환 응답 결과값이 정상이 아닌 경우 에러 메시지를 토스트로 띄워준다.
						int convStatusCode = hisParam.getStatusCode();
						if (convStatusCode != 0) {
							imageListDlg.dismiss();
							String convStatusMsg = null;
							// 일부 상태코드는 공통 오류 메시지를 제시
							if (convStatusCode == 1
									|| convStatusCode == 3
									|| convStatusCode == 6
									|| convStatusCode == 7) {
								Log.d("handleMessage", "1");
								convStatusMsg = dataCode.getDzErrorMessage();
							}
							// 그 외 오류에는 baseDzcs 로부터 받은
							// <param name="msg" value="메세지"/> 메시지를 그대로 사용한다.
							else {
								Log.d("handleMessage", "2");
								convStatusMsg = hisParam.getStatusMsg();
							}
							Toast.makeText(DzImageViewer.this, convStatusMsg,
									Toast.LENGTH_LONG).show();
							finish();
							return;
						}// if (convStatusCode != 0)

						mImageTotalPage = hisParam.getTotalPage();
						mImageTotalLayer = hisParam.getTotalLayer();

						// With pages present, the page at mImageCurrentPage is fetched; hisParam
						// may return a null URL, and then no download starts.
						if (0 < mImageTotalPage) {
							imageListDlg.dismiss();
							viewCurrentPage();
							imageUrl = hisParam.getImageUrl(mImageCurrentPage);
							// CAD 파일이면 레이어 버튼만 보이게 한다.
							if (0 < mImageTotalLayer) {
								btnLayer.setVisibility(View.VISIBLE);
								btnPage.setVisibility(View.GONE);
								btnNext.setVisibility(View.GONE);
								btnPre.setVisibility(View.GONE);
								pageText.setVisibility(View.GONE);
							}
							if (imageUrl != null) {
								startDownloadImageThread(imageUrl);
							}
						} else { // 페이지가 0 인 경우
							imageListDlg.dismiss();

						}
					} else {
						Toast.makeText(DzImageViewer.this,hisParam.getConvRsltParam("msg"), Toast.LENGTH_SHORT).show();
						imageListDlg.dismiss();
						finish();
					}
				} else {
					Toast.makeText(DzImageViewer.this,
							dataCode.getLastMessage(), Toast.LENGTH_SHORT)
							.show();

					imageListDlg.dismiss();
				}
			} catch (WindowManager.BadTokenException bte) {
				Log.e(TAG, bte.getMessage());
			} catch (Exception e) {
				Log.e(TAG, "exception");
			} finally {
				if (imageListDlg != null) {
					try {
						imageListDlg.dismiss();
					} catch (Exception e) {
						Log.e(TAG, e.getMessage());
					}
				}
			}

		}// end handleMessage(Message msg)
	}; // end Handler ThreadImageListHandler = new Handler()

	/**
	 * imageUrl holds a full HTTP URL in server mode and a file path in local mode.
	 */
	class ThreadDownLoadImage extends Thread {

		String imageUrl = "";

		ThreadDownLoadImage(String url) {
			imageUrl = url;
		}

		/**
		 * Exceptions are only logged, so a null bitmap is posted and the handler trusts whatever
		 * last error the loader set.
		 */
		public void run() {
			Bitmap bm = null;
			dataCode.setLastError(DataCode.NO_ERROR);
			isDownloading = 1;
			
			try {
				if (localViewMode)
					bm = getImageFromLocal(imageUrl);
				else
					bm = getImageFromURL(imageUrl);
			} catch (Exception e) {
				Log.e("ThreadDownLoadImage 1 = ", e.getMessage());
			}
			Message msg = new Message();
			msg.obj = bm;
			ThreadDownLoadImageHandler.sendMessage(msg);
		}
	}

	/**
	 * With no error the bitmap goes into the views even when it is null, leaving them blank. The
	 * dialog is then closed, controls come back and the page text is refreshed.
	 */
	Handler ThreadDownLoadImageHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			if (dataCode.getLastError() == DataCode.NO_ERROR) {
				Bitmap bm = (Bitmap) msg.obj;
				setZoomViewer(bm);

			} else {
				String mesg = dataCode.getLastMessage();
				Toast.makeText(DzImageViewer.this, mesg, Toast.LENGTH_LONG)
						.show();
			}
			if (downDlg != null && downDlg.isShowing()) {
				dismissDialog(ID_DIALOG_ID);
				removeDialog(ID_DIALOG_ID);
				downDlg = null;
			}
			isDownloading = 0;
			UpdateCtrl(true);
			viewCurrentPage(); 
		}

	};

	/**
	 * Example: a 2400x1600 bitmap has size 2400, above 2000, so the preview is cleared; an
	 * 1800x1200 one is shown in both views. A null bitmap clears both views.
	 */
	public void setZoomViewer(Bitmap bm) {
		int imgWidth = -1;
		int imgHeight = -1;
		int imgSize = -1;

		if (bm != null) {
			imgWidth = bm.getWidth();
			imgHeight = bm.getHeight();
			imgSize = Math.max(imgWidth, imgHeight);
		}

		imageView.setImageBitmap(bm);
		imageView.setSmallImage(smallImage, DzImageViewer.this);

		if (imgSize > MAX_SMALLVIEW_DISPLAY) { // 작은 이미지는 이미지가 크기가 클 경우
												// 부하를 줄이기 위해서 표시하지 않는다.
			smallImage.setImageBitmap(null);
		} else {
			smallImage.setImageBitmap(bm);
		}
		bm = null;
	}// void setZoomViewer()

	/**
	 * Pending choice in the page and layer dialogs; it starts at 0 because mImageCurrentPage is 0
	 * when fields are initialised.
	 */
	public int selectedPage = mImageCurrentPage;

	/**
	 * With 3 pages the dialog lists the attach-list label followed by 1, 2 and 3, preselecting the
	 * current page. OK makes the chosen index current and downloads it; Cancel restores
	 * selectedPage.
	 */
	public void makePageList() {
		selectedPage = mImageCurrentPage;
		// At most one page shows the no-pages toast instead of a list.
		if (mImageTotalPage <= 1) {
			Toast.makeText(getApplicationContext(),
					dataCode.getDzerrNoPagesMessage(), Toast.LENGTH_SHORT).show();
			return;
		}
		String[] pageList = new String[mImageTotalPage];
		int p = 0;
		// 페이지 목록 만들기
		for (p = 0; p < mImageTotalPage; p++) {
			pageList[p] = dataCode.getDzmsgAttachListMessage() + " "
					+ Integer.toString(p + 1);
		}
		// 페이지 선택 다이얼로그
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(dataCode.getSelectPageMessage());
		builder.setSingleChoiceItems(pageList, selectedPage,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						selectedPage = which;
					}
				});
		// 예 버튼
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				mImageCurrentPage = selectedPage;
				String imageUrl = hisParam.getImageUrl(mImageCurrentPage);
				startDownloadImageThread(imageUrl);
			}

		});
		// no
		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						selectedPage = mImageCurrentPage;
					}
				});

		// 응답창 보여
		builder.show();
	}

	/**
	 * Layer names come from the first entry of hisParam.mImageList under keys LayerName0 to
	 * LayerName(n-1). The dialog edits mLayerChecked directly, and OK fetches the page list again
	 * with the checked names through startCADImageListThread.
	 */
	public void makeLayerList() {
		selectedPage = mImageCurrentPage;
		// 레이어가 1개 이하인 경우 return
		mImageTotalLayer = hisParam.getTotalLayer();
		// One layer or fewer shows the no-pages toast and opens no dialog.
		if (mImageTotalLayer <= 1) {
			Toast.makeText(getApplicationContext(),
					dataCode.getDzerrNoPagesMessage(), Toast.LENGTH_SHORT).show();
			Log.d("error", "Layer 정보가 없습니다");
			return;
		}
		String[] layerList = new String[mImageTotalLayer];

		// Created only once, so later dialogs keep earlier choices.
		if (mLayerChecked == null) {
			mLayerChecked = new boolean[layerList.length];
			for (int i = 0; i < layerList.length; i++) {
				mLayerChecked[i] = true;
			}
		}
		int p = 0;
		String LayerName = "";
		// 레이어 목록 만들기
		for (p = 0; p < mImageTotalLayer; p++) {
			HashMap<String, String> info = hisParam.mImageList.get(0);
			LayerName = info.get("LayerName" + p);
			layerList[p] = LayerName;
		}
		// 레이어 선택 다이얼로그
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(dataCode.getCheckLayerMessage());
		builder.setMultiChoiceItems(layerList, mLayerChecked,
				new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface dialog, int which,
							boolean isChecked) {
						mLayerChecked[which] = isChecked;
					}
				});
		// 예 버튼
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				startCADImageListThread(getLayerNameList());
				viewCurrentPage();

			}

		});
		// no
		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						selectedPage = mImageCurrentPage;
					}
				});

		// 응답창 보여
		builder.show();
	}

	/**
	 * Expects mLayerChecked to exist already, which makeLayerList ensures before OK can be
	 * pressed. Example: 3 layers checked true, false, true give LayerName0 and LayerName2.
	 */
	private List<String> getLayerNameList() {
		List<String> lstNames = new ArrayList<String>();
		mImageTotalLayer = hisParam.getTotalLayer();
		if (mImageTotalLayer <= 1) {
			Log.d("error", "Layer 정보가 없습니다");
			return lstNames;
		}
		HashMap<String, String> info = hisParam.mImageList.get(0);
		// If the layer count has changed since mLayerChecked was created, an empty list is returned.
		if (mLayerChecked.length != mImageTotalLayer)
			return lstNames;
		for (int p = 0; p < mImageTotalLayer; p++) {
			String LayerName = info.get("LayerName" + p);
			if (mLayerChecked[p]) lstNames.add(LayerName);
		}
		return lstNames;
	}
	
	/**
	 * The page is incremented before the check. Example: 5 pages at index 4 move to 5; 5 + 1 <= 5
	 * fails, so a last-page toast shows and the index returns to 4. isLoading is cleared before
	 * the download ends, because that runs on its own thread.
	 */
	public void getNextImage() {
		if (isLoading) {
			return;
		}
		isLoading = true;
		String imageUrl = "";
		currentDirection = DIRECTION_NEXT;
		mImageCurrentPage++;
		mImageTotalPage = hisParam.getTotalPage();
		if (mImageCurrentPage + 1 <= mImageTotalPage) {
			// 다음 페이지 가기 전에 이미지를 지운다.
			setClearBitmap();
			imageUrl = hisParam.getImageUrl(mImageCurrentPage);
			startDownloadImageThread(imageUrl);
		} else {
			Toast.makeText(this, dataCode.getLastPageMessage(),
					Toast.LENGTH_SHORT).show();
			// 마지막 페이지 이므로 현재 페이지로 되돌린다
			mImageCurrentPage--;
			viewCurrentPage();

		}
		isLoading = false;
	}

	/**
	 * The page is decremented before the check; at index 0 it becomes -1, the first-page toast
	 * shows and it is restored to 0.
	 */
	public void getPreImage() {
		if (isLoading) {
			return;
		}
		isLoading = true;
		mImageCurrentPage--;
		String imageUrl = "";

		mImageTotalPage = hisParam.getTotalPage();
		currentDirection = DIRECTION_PRE;
		if (mImageCurrentPage >= 0) {
			// 이전 페이지 가기 전에 이미지를 지운다.
			setClearBitmap();
			imageUrl = hisParam.getImageUrl(mImageCurrentPage);
			startDownloadImageThread(imageUrl);
		} else {
			Toast.makeText(this, dataCode.getFirstPageMessage(),
					Toast.LENGTH_SHORT).show();
			// 첫페이지 이므로 현재 페이지로 되돌린다
			mImageCurrentPage++;
			viewCurrentPage();
		}
		isLoading = false;
	}// void getPreImage()

	/**
	 * 이미지 뷰와 작은 이미지 뷰의 이미지를 지우는 메소드이다.
	 */
	public void setClearBitmap() {

		// Each drawable is cast to BitmapDrawable, so both views must hold bitmap drawables or
		// nothing. Recycling frees the pixel memory, so the views must get a new bitmap or null
		// before they draw again.
		Log.d(TAG, "--> setClearBitmap()");
		Drawable d;
		if (imageView != null) {
			d = imageView.getDrawable();
			if (d != null && ((BitmapDrawable) d).getBitmap() != null) {
				((BitmapDrawable) imageView.getDrawable()).getBitmap()
						.recycle();
				Log.d(TAG, "--> imageView.getDrawable().getBitmap().recycle()");
			}
		}

		if (smallImage != null) {
			d = smallImage.getDrawable();
			if (d != null && ((BitmapDrawable) d).getBitmap() != null) {
				((BitmapDrawable) smallImage.getDrawable()).getBitmap()
						.recycle();
				Log.d(TAG, "--> smallImage.getDrawable().getBitmap().recycle()");
			}
		}

		System.gc();
	}// void setClearBitmap()

	// 페이지 텍스트 설정
	public void viewCurrentPage() {

		// Example: index 1 of 5 pages gives "2 / 5"; with no pages the string stays empty and the
		// no-pages message is used.
		String strPage = "";
		if (mImageTotalPage > 0)
			// 현재페이지는 0부터 시작되므로 1을 더해서 보여준다.
			strPage = Integer.toString(mImageCurrentPage + 1) + " / "
					+ Integer.toString(mImageTotalPage);

		if (dataCode != null && strPage != null && strPage.trim().length() == 0) {
			strPage = dataCode.getDzerrNoPagesMessage();
		}
		pageText.setText(strPage);
	}

	/**
	 * 네비게이션 바와 작은 이미지 뷰를 설정하는 메소드이다.
	 */
	public void UpdateCtrl(boolean view) {
		// 네비게이션 바를 보여줄 지 결정한다.
		EnableShowToolBar(view);
		// 작은 이미지 뷰를 보여줄 지 결정한다.
		EnableShowSmallImage(view);
	}

	public void UpdateSmallView(boolean view) {
		// 작은 이미지 뷰를 보여줄 지 결정한다.
		if (smallImage != null) {
			EnableShowSmallImage(view);
		}
	}

	/**
	 * 네이티브 힙 메모리 정보를 로그로 남긴다. 모니터링 용도로만 사용한다.
	 */
	public void getMemoryInformation() {
		// Written at error level so the figures appear even when lower log levels are filtered.
		Log.e("Debug.getNativeHeapSize()", Long.toString(Debug.getNativeHeapSize()));
		Log.e("Debug.getNativeHeapFreeSize()", Long.toString(Debug.getNativeHeapFreeSize()));
		Log.e("Debug.getNativeHeapAllocatedSize()", Long.toString(Debug.getNativeHeapAllocatedSize()));
	}

	/**
	 * Each call uses its own HttpClient and shuts its connection manager down in finally. A
	 * non-200 status, a missing Content-Type or a type that is neither image nor octet-stream
	 * returns null with NOT_FOUND_IMAGE. A text/xml body is read as a status message and stored as
	 * a custom message.
	 */
	private Bitmap getImageFromURL(String imageurl) {

		Bitmap bitmap = null;

		Log.d(TAG, "getImageFromURL = " + imageurl);

		dataCode.setLastError(DataCode.NO_ERROR);

		HttpClient client = new DefaultHttpClient();
		HttpGet getRequest = new HttpGet(imageurl);
		try {

			getRequest.setHeader("User-Agent",
					"Docuzen-MobileViewer, Android (v1.0, SampleCorp)");

			HttpResponse response = client.execute(getRequest);

			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode != HttpStatus.SC_OK) {
				String errStr = "ImageDownloader Error " + Integer.toString(statusCode) + " while retrieving bitmap from " + imageurl;
				Log.d(TAG, errStr);
				dataCode.setLastError(DataCode.NOT_FOUND_IMAGE);
				return null;
			}

			HttpEntity entity = response.getEntity();
			// A response with no entity returns null and leaves last error at NO_ERROR. The handler
			// then shows an empty view instead of a toast.
			if (entity == null) return null;

			InputStream inputStream = null;

			try {				
				inputStream = entity.getContent();

				Header[] contentType = response.getHeaders("Content-Type");
				if (contentType != null && contentType.length > 0) {
					// Content-Type : image/jpeg
					String contentTypeValue = contentType[0].getValue();
					Log.d(TAG, "Content-Type : " + contentTypeValue);
					String contentTypeStr = StringUtil.checkNull(contentTypeValue);

					// 이미지 파일이 아닌 경우를 체크한다.
					// xml 문서를 응답한 경우에는 상태 메시지를 읽어 오류로 처리한다.
					if (contentTypeStr.indexOf("image") < 0
							&& contentTypeStr.indexOf("application/octet-stream") < 0) {
						if (contentTypeStr.indexOf("text/xml") > -1) {
							String msg = hisParam.getStatusMsg(inputStream);
							dataCode.setCustomMessage(DataCode.CUSTOM_MESSAGE, msg);
							return null;
						} else {
							dataCode.setLastError(DataCode.NOT_FOUND_IMAGE);
							Log.d(TAG,"It's not image.");
							return null;
						}
					}
				} else {
					dataCode.setLastError(DataCode.NOT_FOUND_IMAGE);
					Log.d(TAG, "Content-Type is empty");
					return null;
				}

				// [Image-Size]가 없는 응답의 경우에는 inSampleSize 를 1 로 하여 원본 비율로 디코딩한다.

				/** inSampleSize */
				int inSampleSize = 1;

				int contentLengthValue = -1;
				Header[] contentLength = response.getHeaders("Content-Length");
				if (contentLength != null && contentLength.length > 0) {
					// Content-Length : 123456
					contentLengthValue = StringUtil.stoi(StringUtil
							.checkNull(contentLength[0].getValue(), "-1"));
					Log.d(TAG, "contentLength : " + contentLengthValue);
				}

				// Image-Size 받는 경우만 사용함
				String[] imageSizeValues = null;
				int imgWidth = -1;
				int imgHeight = -1;
				// Only a value that splits into exactly two parts on a comma is used. Example:
				// "1024,500" gives width 1024 and height 500, which feed getSamplingSize;
				// otherwise inSampleSize stays 1.
				Header[] imageSize = response.getHeaders("Image-Size");
				if (imageSize != null && imageSize.length > 0) {
					// Image-Size : 1024,500
					imageSizeValues = StringUtil.checkNull(
							imageSize[0].getValue()).split(",");
					if (imageSizeValues != null && imageSizeValues.length == 2) {
						imgWidth = StringUtil.stoi(StringUtil.checkNull(
								imageSizeValues[0], "-1"));
						imgHeight = StringUtil.stoi(StringUtil.checkNull(
								imageSizeValues[1], "-1"));
						Log.d(TAG, "imgWidth : " + imgWidth + ", imgHeight : "
								+ imgHeight);
					}
				}

				// Image-Size가 넘어왔을 경우에는 다운샘플링 크기를 계산한다.
				if (imgWidth > 0 && imgHeight > 0) {
					inSampleSize = BitmapUtil.getSamplingSize(this, imgWidth, imgHeight);
				}

				Log.d(TAG, "inSampleSize : " + inSampleSize);

				// Wrapped so that skips made by decodeStream advance through the network stream
				// even when the underlying skip returns 0.
				FlushedInputStream flushedInputStream = new FlushedInputStream(inputStream);

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = inSampleSize;
				options.inPurgeable = true;
				options.inDither = true;
				// RGB_565 uses 2 bytes per pixel instead of ARGB_8888's 4, at the cost of alpha
				// and colour depth.
				options.inPreferredConfig = Bitmap.Config.RGB_565;

				bitmap = BitmapFactory.decodeStream(flushedInputStream, null, options);

			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
				dataCode.setLastError(DataCode.NOT_FOUND_IMAGE);
			} finally {
				try {
					if (inputStream != null) inputStream.close();
				} catch (Exception sube) {
				}
				// Consuming the entity releases the connection before the manager is shut down.
				entity.consumeContent();
			}

		} catch (Exception e) {
			// Aborting the request frees its connection after a network or protocol failure.
			getRequest.abort();
			dataCode.setLastError(DataCode.NOT_FOUND_IMAGE);
			return null;
		} finally {
			if (client != null) {
				client.getConnectionManager().shutdown();
			}
		}

		return bitmap;

	}

	/**
	 * 로컬 스토리지에 존재하는 이미지를 가져온다.
	 */
	private Bitmap getImageFromLocal(String imagePath) {

		Bitmap bmap = null;

		File sourceFile = new File(imagePath);

		if (sourceFile != null && sourceFile.exists() && sourceFile.isFile()) {
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = BitmapUtil.getSamplingSize(this, imagePath);
			options.inPurgeable = true;
			options.inDither = true;
			options.inPreferredConfig = Bitmap.Config.ARGB_4444;
			
			Log.d(TAG, "===================> inSampleSize : " + options.inSampleSize);

			try {

				Log.d(TAG, "-------------- inPreferredConfig : " + options.inPreferredConfig);
				
				bmap = BitmapFactory.decodeFile(imagePath, options);
				
				Log.d(TAG, "==== bmap.getRowBytes()" + bmap.getRowBytes());

			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
				dataCode.setLastError(DataCode.NOT_FOUND_IMAGE);
			}

		} else {
			Log.e(TAG, "getImageFromLocal : invalid sourdeFile!!");
		}

		return bmap;

	}

	public void onStart() {
		// Closes any download dialog left showing before the activity becomes visible again.
		if (downDlg != null) {
			if (downDlg.isShowing()) {
				downDlg.dismiss();
				removeDialog(ID_DIALOG_ID);
			}
		}
		super.onStart();
	}

	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		// Recycles and detaches both bitmaps before the activity leaves.
		setClearBitmap();
		setZoomViewer(null);
		super.onBackPressed();
	}

	public void onPause() {
		if (downDlg != null) {
			if (downDlg.isShowing()) {
				removeDialog(ID_DIALOG_ID);
			}
		}
		super.onPause();
	}
	
	public void onDestroy(){
		// The dialog is dismissed and the bitmaps recycled before the image view's drawables are
		// unbound.
		if(downDlg != null){
			downDlg.dismiss();
			removeDialog(ID_DIALOG_ID);
		}
		setClearBitmap();
		unbindDrawables(findViewById(getResourceIdFromString(this.getApplicationContext(), "hisimage","id")));
		super.onDestroy();
	}
	
	/**
	 * Walks the view tree, clearing every background's callback and emptying each ViewGroup after
	 * visiting its children.
	 */
	private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

	/**
	 * Click handlers forward to the navigation and list methods; they are attached in onCreate.
	 */
	View.OnClickListener EvtPreClicked = new View.OnClickListener() {
		public void onClick(View v) {
			getPreImage();
		}
	};

	View.OnClickListener EvtNextClicked = new View.OnClickListener() {
		public void onClick(View v) {
			getNextImage();
		}
	};

	View.OnClickListener EvtViewZoomPlus = new View.OnClickListener() {
		public void onClick(View v) {
			if (imageView != null) {
			}
		}
	};

	View.OnClickListener EvtViewPageList = new View.OnClickListener() {
		public void onClick(View v) {
			makePageList();
		}
	};

	View.OnClickListener EvtViewLayerList = new View.OnClickListener() {
		public void onClick(View v) {
			makeLayerList();
		}
	};

	/**
	 * Each EnableShow method switches between VISIBLE and INVISIBLE, so hidden controls keep their
	 * space in the layout.
	 */
	public void EnableShowPageText(boolean enable) {
		if (pageText != null) {
			if (enable)
				pageText.setVisibility(View.VISIBLE);
			else
				pageText.setVisibility(View.INVISIBLE);
		}
	}

	public void EnableShowPageList(boolean enable) {
		if (btnPage != null) {
			if (enable)
				btnPage.setVisibility(View.VISIBLE);
			else
				btnPage.setVisibility(View.INVISIBLE);
		}
	}

	public void EnableShowLayerList(boolean enable) {
		if (btnLayer != null) {
			if (enable)
				btnLayer.setVisibility(View.VISIBLE);
			else
				btnLayer.setVisibility(View.INVISIBLE);
		}
	}

	public void EnableShowNext(boolean enable) {
		if (btnNext != null) {
			if (enable)
				btnNext.setVisibility(View.VISIBLE);
			else
				btnNext.setVisibility(View.INVISIBLE);
		}
	}

	public void EnableShowPre(boolean enable) {
		if (btnPre != null) {
			if (enable)
				btnPre.setVisibility(View.VISIBLE);
			else
				btnPre.setVisibility(View.INVISIBLE);
		}
	}

	public void EnableShowSmallImage(boolean enable) {
		if (smallImage != null) {
			if (enable)
				smallImage.setVisibility(View.VISIBLE);
			else
				smallImage.setVisibility(View.INVISIBLE);
		}
	}

	public void EnableShowToolBar(boolean enable) {
		if (toolBar != null) {
			if (enable)
				toolBar.setVisibility(View.VISIBLE);
			
			
			else
				toolBar.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Registered on both progress dialogs, so backing out of a load closes the viewer instead of
	 * leaving an empty screen.
	 */
	public void onCancel(DialogInterface dialog) {
		finish(); // 취소 시 액티비티 종료한다.
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Called by showDialog for ID_DIALOG_ID; the dialog is kept in downDlg so the other
		// methods can check isShowing. Any other id gets null.
		switch (id) {
			case ID_DIALOG_ID :
				downDlg = new ProgressDialog(this);
				downDlg.setOnCancelListener(this);
				downDlg.setMessage(dataCode.getDzmsgImageDownloadingMessage());
				downDlg.setIndeterminate(true);
				downDlg.setCancelable(true);
				downDlg.setCanceledOnTouchOutside(false);
				return downDlg;
		}
		return null;
	}

	/**
	 * 하위 스트림의 skip() 이 0 을 반환해도 요청한 만큼 건너뛰도록 보완한 InputStream 이다.
	 */
	public static class FlushedInputStream extends FilterInputStream {
		/** 기본 생성자 */
		public FlushedInputStream(InputStream inputStream) {
			super(inputStream);
		}

		/**
		 * skip 이 진행되지 않으면 한 바이트를 읽어서 건너뛴다.
		 */
		@Override
		public long skip(long n) throws IOException {
			// Example: n = 100, the underlying skip returns 60 and then 0; one byte is read,
			// giving 61, and skipping carries on. End of stream ends the loop and returns fewer
			// than n.
			long totalBytesSkipped = 0L;

			while (totalBytesSkipped < n) {
				
				long bytesSkipped = in.skip(n - totalBytesSkipped);
				if (bytesSkipped == 0L) {
					int bytes = read();
					if (bytes < 0) break; // we reached EOF
					else bytesSkipped = 1; // we read one byte
				}
				totalBytesSkipped += bytesSkipped;
			}
			return totalBytesSkipped;
		}
	}

	private int getResourceIdFromString(Context context, String resourceName, String resourceType) {
        // getIdentifier returns 0 when no resource has that name and type.
        return context.getResources().getIdentifier(resourceName, resourceType, context.getPackageName());
    }
}
