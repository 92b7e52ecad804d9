/*
 * Shows the no-ads purchase screen and starts a KandiBillingClient purchase of SKU "no_ad" with
 * request code 111. A successful result for that code saves the in-app flag as true, and then the
 * initview methods here and in ImageEditActivity skip fetching ads.
 */
package com.galtario;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtario.util.Util;
import com.mikandi.android.kandibilling.KandiBillingClient;
import com.mikandi.android.kandibilling.PurchaseResult;
import com.reporo.android.ads.AdView;

/** 
 * In-App Purchase Activity to purchase 
 * in-app purchase to unlock no more ads ...
 *
 */
public class InAppPurchaseActivity extends Activity{
	
	static final String SKU_NO_AD = "no_ad";
	
	private Typeface custom_font;
	private TextView tv_noMoreAdsTag;
	private RelativeLayout rl_header;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.purchase_layout);
		initview();
	}
	
	private void initview(){
		custom_font = Typeface.createFromAsset(getAssets(),"fonts/corbelb.ttf");
		tv_noMoreAdsTag = (TextView)findViewById(R.id.tv_noMoreAdsTag);
		tv_noMoreAdsTag.setTypeface(custom_font);
		rl_header = (RelativeLayout)findViewById(R.id.rl_header);
		Resources res = getResources();
		// getDisplayLanguage names the language in the device's own locale, so only a Spanish
		// setting gives "español" and the Spanish header.
		if(res.getConfiguration().locale.getDisplayLanguage().equalsIgnoreCase("español")){
			rl_header.setBackgroundResource(R.drawable.nomoreads_header_es);
		}
		if(!Util.fetchInApp(this)){
			AdView ad = (AdView) findViewById(R.id.ad);
	        ad.fetchNewAd();
		}
	}

	public void onPurchaseClicked(View mView){
		System.out.println("call onPurchaseClicked...");
		// Request code 111 must match the case in onActivityResult, or the result is ignored.
		KandiBillingClient.getInstance().purchase(InAppPurchaseActivity.this, SKU_NO_AD, "No more Ads", 99, 111);
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
         System.out.println("RESULT: " + resultCode);
         
        System.out.println("resultCode: " + resultCode);
        // Other request codes, null data or a failed result leave the saved flag unchanged.
        switch(requestCode){
            case 111:
            if(data!=null){
                PurchaseResult result = KandiBillingClient.getInstance().checkPurchaseResult(data);
                if(result != null && result.isSuccessful()){
                         System.out.println("ForeignInAppPurchaseId 111 : " + result.getForeignInAppPurchaseId());
                         Util.saveInApp(InAppPurchaseActivity.this,true);
                }
            }
            break;
            default:
                break;
        }
    }
	 

}
