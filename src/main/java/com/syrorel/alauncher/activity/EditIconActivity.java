/*
 * Lets the user restyle one launcher icon and save the result onto the host it came from. start()
 * parks the host in a static field and then launches the activity. onCreate takes the host's
 * current icon as sourceBitmap and masks it with the chosen shape into resultBitmap, which the
 * preview shows. Choosing the default icon, a gallery image or another shape replaces sourceBitmap
 * or the shape resource, then redraws resultBitmap in place through composeIconWithShape. Apply
 * writes resultBitmap to the host, its AppInfo and the stored icon update, then closes; a native
 * or interstitial ad is shown on create.
 */
package com.syrorel.alauncher.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.syrorel.alauncher.app.LaucherApplication;
import com.syrorel.alauncher.model.AdManager;
import com.syrorel.alauncher.model.AppInfo;
import com.syrorel.alauncher.model.AppManager;
import com.syrorel.alauncher.model.IconUpdateInfo;
import com.syrorel.alauncher.view.AppIconHost;
import com.syrorel.ilauncher.UnionNativeAdWrapper;
import com.syrorel.ilauncher.ActivityHelper;
import com.syrorel.ilauncher.ScreenDimens;
import com.syrorel.ilauncher.Logger;
import com.syrorel.ilauncher.Analytics;
import com.syrorel.ilauncherhd.R;

import java.io.IOException;
import java.io.InputStream;

public class EditIconActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = EditIconActivity.class.getSimpleName();

	/**
	 * Pairs a check-mark view with a shape index, which selectShape uses to move the check mark
	 * between options.
	 */
	class ShapeOption{
		ImageView checkView; 
		int index;
	}

	private ShapeOption[] shapeOptions=new ShapeOption[3];
	/**
	 * Handed to the shape picker together with shapeNames; the index the picker reports selects
	 * the mask resource from this array.
	 */
	private int[] shapeResIds=new int[]{R.drawable.shape_1,R.drawable.shape_2,R.drawable.shape_3};
	private String[] shapeNames=new String[]{" "," "," "};
	/**
	 * shapeIndex and selectedShapeRes both start at the first shape, so the first composition in
	 * onCreate masks with shape_1; the picker listener updates the two together.
	 */
	private int shapeIndex=0;
	private int selectedShapeRes=R.drawable.shape_1;

	View.OnClickListener shapeOptionClickListener=new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			ShapeOption shape=(ShapeOption) v.getTag();
			if(shape!=null){
				selectShape(shape.index);
				composeIconWithShape(sourceBitmap, resultBitmap);
				iconImage.setImageBitmap(resultBitmap);
				iconImage.invalidate();
			}
		}
	};

	View.OnClickListener defaultIconClickListener=new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			dialog.dismiss();
			sourceBitmap=AppManager.getInstance().createIcon(hostView.getAppInfo());
			composeIconWithShape(sourceBitmap, resultBitmap);
			iconImage.setImageBitmap(resultBitmap);
			iconImage.invalidate();
		}
	};

	View.OnClickListener chooseIconClickListener=new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			dialog.dismiss();

			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);   
			startActivityForResult(intent, 1);
		}
	};

	UnionNativeAdWrapper nativeAdHelper;
	private boolean adClicked;
	private Dialog dialog;

	/**
	 * Static so start() can hand the host over without an Intent extra. Launch only through
	 * start(), or onCreate finds no host and finishes, or reads a stale one.
	 */
	private static AppIconHost hostView;

	private ShapeOption selectedShape;
	private ImageView iconImage;

	private Bitmap sourceBitmap;

	/**
	 * Sized by ScreenDimens' scaled icon width and height when composeIconWithShape first creates
	 * it.
	 */
	private Bitmap resultBitmap;

	/**
	 * Stretches src over a new ARGB_8888 bitmap of the scaled icon size, without keeping the
	 * aspect ratio; the passed dstBitmap is replaced, not drawn into, so callers must use the
	 * return value. For example, a 512x256 image drawn into a 144x144 target is squeezed about
	 * 3.56 times across but only 1.78 times down.
	 */
	private Bitmap scaleBitmap(Bitmap src,Bitmap dstBitmap){

		if(src==null||src==null){
			return null;
		}
		int destWidth=ScreenDimens.getScaledIconWidth();
		int destHeight=ScreenDimens.getScaledIconHeight();

		dstBitmap=Bitmap.createBitmap(destWidth, destHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(dstBitmap);
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		Paint srcPaint=new Paint();
		srcPaint.setAlpha(255);

		srcPaint.setAntiAlias(true); 
		Rect srcDestRec=new Rect(0,0,src.getWidth(),src.getHeight());
		canvas.drawBitmap(src, srcDestRec, new Rect(0, 0, destWidth, destHeight), srcPaint);

		return dstBitmap;
	}

	/**
	 * Logs one generic event plus one per index 0 to 2, clears the old check mark only when a
	 * different option was checked, then checks the new one; index must lie within shapeOptions.
	 */
	private void selectShape(int index){
		Analytics.logEvent("UMEVENT_CHANGE_APP_ICON_SHAPE");

		if(index==0){
			Analytics.logEvent("UMEVENT_CHANGE_APP_ICON_SHAPE1");
		}else if(index==1){
			Analytics.logEvent("UMEVENT_CHANGE_APP_ICON_SHAPE2");
		}else if(index==2){
			Analytics.logEvent("UMEVENT_CHANGE_APP_ICON_SHAPE3");
		}
		if(selectedShape!=null){
			if(selectedShape.index!=index){
				selectedShape.checkView.setImageResource(R.drawable.ic_uncheck);
			}
		}
		selectedShape=shapeOptions[index];
		selectedShape.checkView.setImageResource(R.drawable.ic_checked);
	}

	/**
	 * Uses only an interstitial already held in AdManager's cache and shows it only if it has
	 * finished loading; a cached but unloaded ad gets the listener and nothing else. The listener
	 * callbacks only log or record analytics, and closing the ad does not close this activity.
	 */
	private void showInterstitialAd(Context activity) {

		Logger.log(TAG, "showAdmobInterstitialAd");
		Analytics.logEvent("EDIT_ICON_INTER_AD_LOAD");

		InterstitialAd interstitialAd = AdManager.getInstance().loadAdmobInterstitialFromCache(activity);
		if (null != interstitialAd) {
			interstitialAd.setAdListener(new AdListener() {
				@Override
				public void onAdClosed() {
					Logger.log(TAG, "onAdClosed  finish");
				}

				@Override
				public void onAdFailedToLoad(int errorCode) {
				}

				@Override
				public void onAdLeftApplication() {
					Logger.log(TAG, "onAdLeftApplication");
				}

				@Override
				public void onAdOpened() {
					Logger.log(TAG, "onAdOpened");
					Analytics.logEvent("EDIT_ICON_INTER_AD_SHONW");

				}

				@Override
				public void onAdLoaded() {
				}

				@Override
				public void onAdClicked() {
					Logger.log(TAG, "onAdClicked  finish");
				}

				@Override
				public void onAdImpression() {
					Logger.log(TAG, "onAdShown");

				}
			});

			//若广告已加载完成，则显示广告
			if(interstitialAd.isLoaded()) {
				Analytics.logEvent("EDIT_ICON_INTER_AD_LOADED");
				interstitialAd.show();
			}
		}
		else {
			Analytics.logEvent("EDIT_ICON_INTER_AD_NO_CACHE");
		}
	}
	/**
	 * The host must be stored before the intent is sent, because the new instance reads it in
	 * onCreate. The intent has no extras and no NEW_TASK flag, so context is expected to be an
	 * Activity.
	 */
	public static void start(Context context, AppIconHost host){
		hostView=host;
		Intent intent=new Intent(context,EditIconActivity.class);
		context.startActivity(intent);
	}

	/**
	 * Draws srcBitmap stretched over the whole icon rect, then cuts it to the selected shape. A
	 * new dstBitmap is created only when null; otherwise the given bitmap is drawn over and
	 * returned, which is why callers passing resultBitmap can ignore the return. A null source
	 * returns null and leaves dstBitmap untouched. The shape resource is cast to BitmapDrawable,
	 * so it must decode as a bitmap.
	 */
	private Bitmap composeIconWithShape(Bitmap srcBitmap,Bitmap dstBitmap){
		if(srcBitmap==null){
			return null;
		}
		Bitmap shapeBitmap=((BitmapDrawable)ResourcesCompat.getDrawable(getResources(), selectedShapeRes, null)).getBitmap();

		int rectWidth=ScreenDimens.getScaledIconWidth();
		int rectHeight=ScreenDimens.getScaledIconHeight();

		if(dstBitmap==null){
			dstBitmap=Bitmap.createBitmap(rectWidth, rectHeight, Bitmap.Config.ARGB_8888);;
		}

		Canvas canvas = new Canvas(dstBitmap);
		// Needed because dstBitmap may be the reused resultBitmap; without clearing, the previous
		// icon would show through transparent parts of the new source.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		Paint srcPaint=new Paint();
		srcPaint.setAlpha(255);

		srcPaint.setAntiAlias(true); 
		Rect srcDestRec=new Rect(0,0,srcBitmap.getWidth(),srcBitmap.getHeight());
		canvas.drawBitmap(srcBitmap, srcDestRec, new Rect(0, 0, rectWidth, rectHeight), srcPaint);

		// Mask the icon with the selected shape
		if(shapeBitmap!=null){
			// DST_IN keeps each icon pixel scaled by the shape's alpha at that point. Shape alpha
			// 0 makes the pixel transparent, 255 leaves it unchanged, and 128 halves its opacity.
			srcPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			canvas.drawBitmap(shapeBitmap, new Rect(0, 0, shapeBitmap.getWidth(),shapeBitmap.getHeight()), new Rect(0, 0, rectWidth, rectHeight), srcPaint);
		}
		return dstBitmap;
	}

	/**
	 * Prefers the icon already held in the AppInfo and falls back to generating one; the result
	 * can still be null.
	 */
	private Bitmap loadCurrentIcon(){
		Bitmap icon=hostView.getAppInfo().icon;
		if(icon==null){
			icon=AppManager.getInstance().createIcon(hostView.getAppInfo());
		}
		return icon;
	}

	/**
	 * With no icon at all the activity is asked to close.
	 */
	private void loadSourceIcon(){
		Bitmap icon=loadCurrentIcon();

		if(icon==null){
			finish();
		}else{
			sourceBitmap=Bitmap.createBitmap(icon);
		}
	}

	/**
	 * The preview first shows the unshaped current icon; onCreate swaps in the composed result
	 * afterwards. The title is read from hostView, so the host must be set.
	 */
	private void bindViews(){
		findViewById(R.id.back_btn).setOnClickListener(this);
		findViewById(R.id.apply_btn).setOnClickListener(this);
		iconImage=(ImageView) findViewById(R.id.icon);
		Bitmap icon=loadCurrentIcon();
		if(icon!=null){
			iconImage.setImageBitmap(icon);
			iconImage.setOnClickListener(this);
		}
		((TextView)findViewById(R.id.app_name)).setText(hostView.getAppInfo().title);

		findViewById(R.id.set_default_icon).setOnClickListener(this);
		findViewById(R.id.choose_icon).setOnClickListener(this);
		findViewById(R.id.choose_shap).setOnClickListener(this);
		findViewById(R.id.apply_btn).setOnClickListener(this);
	}

	/**
	 * The single button has no action. The current sourceBitmap and preview stay as they were.
	 */
	private void showLoadImageError(){
		AlertDialog.Builder b=new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_LIGHT);
		b.setMessage(R.string.edit_icon_cannot_load_image);
		b.setNegativeButton(R.string.set_desktop_confirm, null);

		b.create().show();
	}

	private void showShapePicker(){
		// Passes shapeIndex so the picker opens on the current choice, and shapeSelectListener to
		// receive the new one.
		SingleSelectActivity.startSingleSelectWithIcons(this,getString(R.string.edit_icon_shape),null,shapeNames,shapeResIds, shapeIndex, shapeSelectListener);
	}

	/**
	 * Tries a preloaded ad for the placement first, then the cache or AdMob. Only a wrapper
	 * holding a Facebook ad is displayed here; a null wrapper, or one without a Facebook ad, falls
	 * through to the interstitial.
	 */
	private void loadNativeAd() {
		Analytics.logEvent("EDIT_ICON_AD_LOAD");

		String facebookPlacementId = "YOUR_FACEBOOK_PLACEMENT_ID";
		nativeAdHelper=UnionNativeAdWrapper.fromPreload(this, facebookPlacementId,true);
		if(nativeAdHelper == null){
			nativeAdHelper = UnionNativeAdWrapper.fromCacheOrAdmob(this);
		}

		if(nativeAdHelper!=null && nativeAdHelper.hasFbAd()){
			if (nativeAdHelper != null) {
				if (nativeAdHelper.hasFbAd()) {
					nativeAdHelper.fbAd.setAdListener(new NativeAdListener() {
						@Override
						public void onAdClicked(Ad ad) {
							adClicked = true;
							Analytics.logEvent("FB_AD_CLICKED");
						}

						@Override
						public void onMediaDownloaded(Ad ad) {

						}

						@Override
						public void onError(Ad ad, AdError adError) {

						}

						@Override
						public void onAdLoaded(Ad ad) {

						}

						@Override

						public void onLoggingImpression(Ad ad) {

						}
					});
				}
			}
			Analytics.logEvent("EDIT_ICON_AD_LOADED");

			findViewById(R.id.ad_frame).setVisibility(View.VISIBLE);
			FrameLayout adContainer=(FrameLayout) findViewById(R.id.activity_ad_container);

			// Measuring with zero specs, which means unspecified, only yields a natural size for
			// the log; the container then lays the view out at full width and wrapped height.
			View adView = nativeAdHelper.getNativeAdView(2);

			adView.measure(0, 0);
			int w=adView.getMeasuredWidth();
			int h=adView.getMeasuredHeight();
			Logger.log(TAG, "LoadUnionAd  w="+w+", h="+h);

			adView.requestLayout();
			adContainer.addView(adView, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.WRAP_CONTENT));
			nativeAdHelper.show();

			Analytics.logEvent("EDIT_ICON_AD_SHOWN");

		} else {
			showInterstitialAd(this);
		}
	}

	
	/**
	 * Indexes at or past shapeResIds.length are ignored. A valid index updates the mask resource
	 * and saved index, redraws resultBitmap in place and refreshes the preview.
	 */
	SingleSelectActivity.ItemSelectListener shapeSelectListener=new SingleSelectActivity.ItemSelectListener() {
		
		@Override
		public void onItemSelected(int index) {
			if(index<shapeResIds.length){
				selectedShapeRes=shapeResIds[index];
				shapeIndex=index;
				composeIconWithShape(sourceBitmap, resultBitmap);
				iconImage.setImageBitmap(resultBitmap);
				iconImage.invalidate();
			}
		}
	};

	/**
	 * The request code is not checked, so any successful result is treated as the picked image.
	 * The picked image is scaled to icon size before masking, so later shape changes recompose
	 * from an icon-sized source. The stream is closed by try-with-resources. An undecodable image
	 * or an IOException shows the error dialog and keeps the current source. Cancelled results go
	 * straight to super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if(resultCode==RESULT_OK){
			Uri originalUri = data.getData();
			Log.e(TAG, "onActivityResult  uri="+originalUri.toString());
			ContentResolver resolver=getContentResolver();

			try (InputStream in=resolver.openInputStream(originalUri)) {
				Bitmap bm=BitmapFactory.decodeStream(in);

				if(bm==null){
					showLoadImageError();
					return;
				}
				sourceBitmap=scaleBitmap(bm, sourceBitmap);
				composeIconWithShape(sourceBitmap, resultBitmap);
				iconImage.setImageBitmap(resultBitmap);
				iconImage.invalidate();

			} catch (IOException e) {
				Log.e(TAG, "onActivityResult  e="+e.getMessage());
				showLoadImageError();
			}
		}


		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		int id=v.getId();
		if(id==R.id.back_btn){
			finish();
		}
		else if(id==R.id.set_default_icon){
			// Regenerates the icon from the AppInfo, ignoring any custom icon already stored on
			// it.
			sourceBitmap=AppManager.getInstance().createIcon(hostView.getAppInfo());
			composeIconWithShape(sourceBitmap, resultBitmap);
			iconImage.setImageBitmap(resultBitmap);
			iconImage.invalidate();
		}else if(id==R.id.choose_icon){
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);   
			startActivityForResult(intent, 1);
		}else if(id==R.id.choose_shap){
			showShapePicker();
		}
		else if(id==R.id.apply_btn){
			// The AppInfo gets the new icon before saveItemWithIcon runs, so the saved item
			// carries it.
			hostView.getAppInfo().icon = resultBitmap;

			hostView.setIcon(resultBitmap);
			hostView.refresh();
			AppInfo.saveItemWithIcon(this, hostView.getAppInfo());

			// The update is keyed by package and activity name and saved through the application
			// context.
			IconUpdateInfo info=new IconUpdateInfo();
			info.packageName=hostView.getAppInfo().packageName;
			info.activityName=hostView.getAppInfo().activityName;
			info.icon=resultBitmap;
			IconUpdateInfo.save(LaucherApplication.getInstance(), info);
			Analytics.logEvent("3D_TOUCH_CHANG_APP_ICON_APPLY");

			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A process restarted while the image picker was open has no host left to edit.
		if(hostView==null){
			finish();
			return;
		}
		// requestWindowFeature must come before setContentView, or the window feature request
		// fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.edit_icon_activity);
		ActivityHelper.setup(this);
		loadSourceIcon();
		bindViews();
		loadNativeAd();

		// Creates resultBitmap, which the click listeners then redraw in place. The preview shows
		// it, since apply saves it.
		resultBitmap=composeIconWithShape(sourceBitmap, resultBitmap);
		iconImage.setImageBitmap(resultBitmap);
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
