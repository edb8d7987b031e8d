/*
 * Shows a warning dialog for a website flagged as phishing or malware, and lets the user either
 * open the page in the browser or dismiss. onCreate reads the warning type and the browser's
 * package and activity from the intent extras. onResume sets the title for "phishing" or "malware"
 * and wires both buttons to onClick. The proceed button starts the named browser activity with the
 * url on a background thread and, like the dismiss button, finishes the dialog.
 */
package com.dalbefen.privacyshield;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class SbAlertDialogActivity extends Activity implements View.OnClickListener {        
    
    Button masterButton;
    Button slaveButton;
    String warningType;
    String browserActivity;
    String browserPackage;
    TextView titleText;
    private String   url  = "about:blank";
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {            
            case R.id.btn_master:
                // A final local copy is needed for the anonymous Runnable to capture the value.
                final String _url = url;
                new Thread(new Runnable() {
                    
                    @Override
                    public void run() {
                        // Without both browser names no component can be built, so nothing is
                        // opened. The dialog still closes through the fall-through below.
                        if(browserPackage == null || browserActivity == null){
                            return;
                        }
                        try {
                            ComponentName component = new ComponentName(browserPackage,
                                    browserActivity);
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(_url));
                            // The browser package is passed as the application-id extra, which
                            // browsers use to choose the window for that caller. SINGLE_TOP reuses
                            // the browser activity if it is already on top.
                            intent.putExtra("com.android.browser.application_id",
                                    browserPackage);
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent.setComponent(component);
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
                // falls through: the dialog closes after opening the browser
            case R.id.btn_slave:
                finish();
                break;
            default:
                break;
        }
    }    
    
    @Override    
    protected void onCreate(Bundle bundle) {          
        super.onCreate(bundle);
        setContentView(R.layout.safe_browsing_warning);        
        titleText = (TextView)findViewById(R.id.title); 
        Intent intent = getIntent();
        if(intent != null && intent.getExtras() != null){
             // Each value is cast to String, so an extra of another type throws ClassCastException
             // here. Missing extras leave the fields null.
             warningType = (String) intent.getExtras().get("sb_result_intent_extra_tag");
             browserActivity = (String) intent.getExtras().get("sb_result_intent_extra_browser_activity");
             browserPackage = (String) intent.getExtras().get("sb_result_intent_extra_browser_package");   
        }        
    }    
    
    @Override    
    protected void onResume() {          
        super.onResume();  
        // A null or unrecognised type leaves the title from the layout.
        if(warningType != null){
            if(warningType.equals("phishing")){         
                titleText.setText(getResources().getString(R.string.sb_warning_title_phishing_website));                       
            }else if(warningType.equals("malware")){
                titleText.setText(getResources().getString(R.string.sb_warning_title_malicious_website));
            }            
        }
        // The buttons are looked up and wired on every resume. Setting the same listener again
        // simply replaces it.
        masterButton = (Button)findViewById(R.id.btn_master);        
        masterButton.setOnClickListener(this);         
        slaveButton = (Button)findViewById(R.id.btn_slave);        
        slaveButton.setOnClickListener(this);          
    }
}
