/*
 * Hosts the Cordova web app. onCreate starts the Cordova view and can send the task to the
 * background. It installs a WebView client that asks the user before going on past an SSL
 * certificate error, exposes a JavaScript bridge, and asks for runtime permissions. Once
 * permissions are settled, loadMainView loads the start page, and three seconds later checkGPS, on
 * the UI thread, asks the page to show its GPS popup if the GPS provider is off. dispatchKeyEvent
 * turns two back presses within one second into an exit.
 */
package com.bridavik.wreport20150710;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

import com.torlavan.cordova.plugins.Config;

public class MainActivity extends CordovaActivity 
{
	/**
	 * Time in ms of the last back press that showed the hint toast; starting at 0 means the first
	 * press always shows it.
	 */
	private long backKeyPressedTime = 0;    
    /**
     * Set by showGuide; the exit branch of dispatchKeyEvent cancels it when finishing.
     */
    private Toast toast;
    /**
     * Created with the activity, so runnables posted from the JavaScript bridge run on the
     * activity's thread.
     */
    private Handler mHandler = new Handler();
    
    private LocationManager locationManager;
    /**
     * Request code for the batch asked in setPermission; its result triggers loadMainView.
     */
    private final int REQ_CODE_NEEDED_PERMISSION = 1;
    /**
     * Request code used by checkGPS; onRequestPermissionsResult takes no extra action for it.
     */
    private final int REQ_CODE_FINE_LOCATION = 2;
    
	@Override
    public void onCreate(Bundle savedInstanceState)
    {        
        super.onCreate(savedInstanceState);
        // Published before init so code reading Config.context gets this activity from here on.
        Config.context = this;
        
        super.init();
        
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if(bundle != null) {
        	// A launch with cdvStartInBackground true still builds the view but moves the task
        	// behind other apps.
        	boolean backgroundmode = bundle.getBoolean("cdvStartInBackground", false);
            if (backgroundmode) {
                moveTaskToBack(true);
            }
        }
        
        //ssl 인증 오류시 사용자 확인 후 실행
        WebView mWebView = (WebView) appView.getEngine().getView();
        mWebView.setWebViewClient(new SystemWebViewClient((SystemWebViewEngine) appView.getEngine()) {
        	
        	@Override
        	public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error){
        		// The page URL with its query string stripped keys the list, so page.html?x=1 and
        		// page.html?x=2 count as one URL.
        		String msg = view.getUrl().replaceAll("\\?.*$", "");
            	// A URL still in the list has a prompt that is not yet dismissed, so further
            	// errors for it are cancelled at once instead of opening another dialog.
            	for(String unTrustedUrl : UNTRUSTED_SSL_URL) {
            		if(unTrustedUrl.equals(msg)) {
            			handler.cancel();
            			return;
            		}
            	}
            	if(!UNTRUSTED_SSL_ALLOW) {
            		//오류가 난 URL 을 리스트에 저장
            		UNTRUSTED_SSL_URL.add(msg);
            		
            		msg += (" " + appView.getContext().getResources().getString(R.string.notification_error_ssl_cert_invalid));

            		// Confirm lets the load continue; cancel goes back a page and cancels the
            		// load; any dismissal empties the list so the URL can prompt again later.
            		AlertDialog.Builder builder = new AlertDialog.Builder(appView.getContext());
            		builder.setMessage(msg);

            		builder.setPositiveButton("확인",
            				new DialogInterface.OnClickListener() {
            					public void onClick(DialogInterface dialog, int whichButton) {
            						handler.proceed();
            					}
            				});

            		builder.setNegativeButton("취소",
            				new DialogInterface.OnClickListener() {
            					public void onClick(DialogInterface dialog, int whichButton) {
            						//오류 페이지에서 이전 페이지로 이동
                    				appView.getEngine().goBack();
                    				handler.cancel();
            					}
            				});
            		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							UNTRUSTED_SSL_URL.clear();
						}
					});
            		
            		AlertDialog dialog = builder.create();
            		dialog.show();
            	}
            	else {
            		// With the allow flag set, every certificate error proceeds without asking.
            		handler.proceed();
            	}
        	}
        });
        
        // Exposed to page scripts as scriptBridge; only methods marked @JavascriptInterface are
        // callable from there.
        mWebView.addJavascriptInterface(new scriptInterface(this, mWebView), "scriptBridge");
        mWebView.setScrollContainer(true);
        
        // Permission handling decides when loadMainView runs, either right away or after the
        // request result arrives.
        setPermission();
    }
	
	private void loadMainView() {
		loadUrl(launchUrl);
		
		// checkGPS reads this manager, so it must be set before the timer fires.
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		
		Timer timer = new Timer();
        // Timer runs on its own thread: the task cancels the timer to end that thread and switches
        // to the UI thread for checkGPS, 3000 ms after loading starts.
        TimerTask myTask = new TimerTask() {
            @Override
            public void run() {
            	timer.cancel();
            	MainActivity.this.runOnUiThread(new Runnable() {
            		public void run() {
            			checkGPS();
            		}
                });
            }
        };
        timer.schedule(myTask, 3000);
	}
	
	private void setPermission() {
		// Runtime permissions exist only above API 22; older devices load right away.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
			String[] allPermissionNeeded = { 
					Manifest.permission.READ_PHONE_STATE, 
					Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.RECORD_AUDIO,
					Manifest.permission.MODIFY_AUDIO_SETTINGS
					};
			// Becomes true as soon as one of the five is missing; then all five are requested
			// together.
			boolean perFlag = false;
			for (String per : allPermissionNeeded) {
				if (ContextCompat.checkSelfPermission(this, per) != PackageManager.PERMISSION_GRANTED) {
					perFlag = true;
					break;
				}
			}
			
			if(perFlag) {
				ActivityCompat.requestPermissions(this, allPermissionNeeded, REQ_CODE_NEEDED_PERMISSION);
			}
			else {
				loadMainView();
			}
		} else {
			loadMainView();
		}
	}
	
    private void checkGPS() {
		// 위치 권한 체크
		int permissionResult = ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION);
		// Requesting fine location does not block, so the GPS check below runs whatever the
		// answer.
		if (permissionResult != PackageManager.PERMISSION_GRANTED) {
			// 권한없음
			ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
					REQ_CODE_FINE_LOCATION);
		}
        
		// With the GPS provider off, the page's own showGPSpopup function is called rather than a
		// native dialog.
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			appView.loadUrl("javascript:showGPSpopup();");
		}
	}
	
	/**
	 * Native, non-cancelable prompt; its positive button opens the location settings screen.
	 */
	private void alertCheckGPS() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("GPS기능을 설정해주세요!")
				.setMessage("무선 네트워크, GPS위성을 모두 사용하는 '높은 정확도'를 체크하셔야\n정상적인 날씨제보를 하실 수 있습니다.\n*환경설정 > 위치 > 모드 > 높은 정확도")
				.setCancelable(false)
				.setPositiveButton("설정으로 이동",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// GPS설정 화면으로 이동
								moveConfigGPS();
							}
				}).setNegativeButton("취소",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void moveConfigGPS() {
		Intent gpsOptionsIntent = new Intent(
				android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		startActivity(gpsOptionsIntent);
	}
    
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // loadMainView runs whatever the user answered, so the page loads even with permissions
        // denied.
        if(requestCode == REQ_CODE_NEEDED_PERMISSION) {
         	loadMainView();
        }
    }
    
    @Override 
	public boolean dispatchKeyEvent(KeyEvent event) {
    	
		boolean bret = false;
        // Only key-down back presses are consumed here; key-up events and other keys get the
        // default handling.
        if (event.getAction () == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
            	case KeyEvent.KEYCODE_BACK:
            		// Example: a press at 10,000 ms shows the hint; a second press at 10,800 ms is
            		// within 1,000 ms and finishes; one at 11,200 ms shows the hint again and
            		// restarts the window.
            		if(System.currentTimeMillis() > backKeyPressedTime + 1000){
                        backKeyPressedTime = System.currentTimeMillis();
                        showGuide();
                    }
                    else if(System.currentTimeMillis() <= backKeyPressedTime + 1000){
                        finish();
                        toast.cancel();
                    }
            	break;
            
	            default:
	        		bret = super.dispatchKeyEvent(event);
            	break;
            }
        }
        else bret = super.dispatchKeyEvent(event);
		
		
		// Back key-downs return false, while other events return the default result.
		return bret;
	}    
    
    private void showGuide(){
        toast = Toast.makeText(this,
        		"'뒤로'버튼을 한번 더 누르시면 종료됩니다.",
                Toast.LENGTH_SHORT);
        toast.show();
    }
    
    //ssl 인증 오류시 무시여부
    private boolean UNTRUSTED_SSL_ALLOW = false;
    /**
     * URLs with an open SSL prompt, with query strings stripped; filled and cleared by the WebView
     * client set in onCreate.
     */
    private List<String> UNTRUSTED_SSL_URL = new ArrayList<String>();
	
    /**
     * Bridge object handed to the WebView in onCreate; its calls arrive on a WebView thread, not
     * the UI thread.
     */
    public class scriptInterface {				// Js에서 Java 함수를 사용하기 위한 함수 정의
        private CordovaActivity mGap;
        private WebView mAppView;

        public scriptInterface(CordovaActivity gap, WebView view )
        {
            mAppView = view; // 별도 변수에 보관한다.
            mGap = gap;
        }
        
        @JavascriptInterface		// 주석을 적으면, Js에서 사용하는 것을 허용
        public void goToGPS() {
        	// Starting the settings activity is posted to mHandler so it happens on the activity's
        	// thread.
        	mHandler.post(new Runnable() {
        		public void run() {
        			Intent gpsOptionsIntent = new Intent(
        					android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        			startActivity(gpsOptionsIntent);
        		}
        	});
		}
    }
}
