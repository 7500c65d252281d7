/*
 * Hosts a web app inside the supplied root view. When the core is ready it initializes the SDK,
 * requests all features and sets up the image loader. When core init ends it starts the web app,
 * and a state callback moves the app's main view into the root view, hidden, while a progress
 * dialog tracks loading. The view is shown only after the page finishes. A splash frame shares the
 * same root view, and the main view is removed again when the app stops.
 */
package com.QuareTo.integrate;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.ICore;
import io.dcloud.common.DHInterface.IOnCreateSplashView;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.IWebviewStateListener;
import io.dcloud.common.util.ImageLoaderUtil;
import io.dcloud.feature.internal.sdk.SDK;

class WebappModeListener implements ICore.ICoreStatusListener,
		IOnCreateSplashView {

	IApp app = null;
	Activity activity;
	ProgressDialog pd = null;
	View splashView = null;
	
	public WebappModeListener(Activity pActivity, ViewGroup pRootView){
		activity = pActivity;
		contentView = pRootView;
	}


	@Override
	public void onCoreInitEnd(ICore coreHandler) {
		// The callback's pType codes drive the UI: -1 attaches the view, 0 opens the dialog, 3
		// updates it, and 1 closes it and reveals the view.
		app = SDK.startWebApp(activity, "/apps/HelloH5", "{url:'http://www.baidu.com'}",new IWebviewStateListener(){

			@Override
			public Object onCallBack(int pType, Object pArgs) {
				
				switch(pType){
				case 0:// page started
					// Dismissing an existing dialog first keeps only one dialog on screen if a
					// page starts again before finishing.
					if(pd!=null){
						pd.dismiss();
					}
					pd = ProgressDialog.show(activity, "加载中", "0/100");
					break;
				case 1:// page finished
					if(pd!=null){
						pd.dismiss();
						pd = null;
					}
					// The view was made invisible at -1, so it stays hidden until a page finishes
					// loading.
					app.obtainWebAppRootView().obtainMainView().setVisibility(View.VISIBLE);
					break;
				case 3:// progress changed
					if(pd!=null){
						 // pArgs is appended as text, so a progress of 42 shows "42/100".
						 pd.setMessage(pArgs+"/100");
					}
					break;
				case -1:// webview ready
					View mainView = ((IWebview)pArgs).obtainApp().obtainWebAppRootView().obtainMainView();
					mainView.setVisibility(View.INVISIBLE);
					// A view can have only one parent and addView throws otherwise, so it is
					// detached first.
					ViewGroup parent = (ViewGroup)mainView.getParent();
					if(parent!=null){
						parent.removeView(mainView);
					}
					// Index 0 places the web view beneath other children, such as the splash
					// frame.
					contentView.addView(mainView,0);
					break;
				}
				return null;
			}
		},this);
		
		app.setIAppStatusListener(new IApp.IAppStatusListener() {
			
			@Override
			public void onStart() {
				
			}
			@Override
			public String onStoped(boolean isKill, String tags) {
				return null;
			}
			@Override
			public void onPause(IApp newapp, IApp oldapp) {
				
			}
			@Override
			public boolean onStop() {
				contentView.removeView(app.obtainWebAppRootView().obtainMainView());
				return false;
			}
		});
	}
	ViewGroup contentView;
	@Override
	public void onCoreReady(final ICore coreHandler) {
		SDK.initSDK(coreHandler);
		SDK.requestAllFeature();
		ImageLoaderUtil.initImageLoaderL(activity);
		
		
	}

	@Override
	public Object onCreateSplash(Context pContextWrapper) {
		splashView = new FrameLayout(activity);
		splashView.setBackgroundResource(R.drawable.splash);
		contentView.addView(splashView);
		return null;
	}

	@Override
	public void onCloseSplash() {
		contentView.removeView(splashView);
	}
	

	@Override
	public boolean onCoreStop() {
		return false;
	}
}
