/*
 * Launcher activity that builds four tabs of web screens and switches them from the radio group
 * below. It then marks the gesture check as due and starts statrActivity with its own action and
 * data. The RadioButton fields are public and static so other classes, such as LaunchTest, can
 * check a button and so change the tab.
 */
package com.dralevik.xdd_10;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.dralevik.xdd_10.controller.IndexWeb;
import com.dralevik.xdd_10.controller.IndexWebViewC;
import com.dralevik.xdd_10.controller.MyCenterWeb;
import com.dralevik.xdd_10.start.statrActivity;

/**
 * The launcher: the home, borrow, shop and mycenter tabs, switched by the radio buttons below
 * them. It starts the splash, which handles deep links and the gesture check.
 */
public class main extends TabActivity {
    public static RadioButton index;
    public static RadioButton project;
    public static RadioButton shop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        final TabHost tabHost = getTabHost();
        // Tab tags must equal the strings passed to setCurrentTabByTag below.
        tabHost.addTab(tabHost.newTabSpec("index").setIndicator("index")
                .setContent(new Intent(this, IndexWeb.class)));
        // The borrow and shop tabs share IndexWebViewC and differ only in the "index" URL extra.
        tabHost.addTab(tabHost.newTabSpec("project").setIndicator("project")
                .setContent(new Intent(this, IndexWebViewC.class).putExtra("index", MyCenterWeb.borrow_url)));
        tabHost.addTab(tabHost.newTabSpec("shop").setIndicator("shop")
                .setContent(new Intent(this, IndexWebViewC.class).putExtra("index", MyCenterWeb.shop_url)));
        tabHost.addTab(tabHost.newTabSpec("mycenter").setIndicator("mycenter")
                .setContent(new Intent(this, MyCenterWeb.class)));

        // These are looked up after setContentView, since the buttons come from activity_main.
        index = (RadioButton) findViewById(R.id.radio_index);
        project = (RadioButton) findViewById(R.id.radio_project);
        shop = (RadioButton) findViewById(R.id.radio_shop);
        ((RadioGroup) findViewById(R.id.main_radio)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.radio_index) {
                    tabHost.setCurrentTabByTag("index");
                } else if (checkedId == R.id.radio_project) {
                    tabHost.setCurrentTabByTag("project");
                } else if (checkedId == R.id.radio_shop) {
                    tabHost.setCurrentTabByTag("shop");
                } else if (checkedId == R.id.radio_mycenter) {
                    tabHost.setCurrentTabByTag("mycenter");
                    // onclick4 is skipped while MyCenterWeb's static view is still null.
                    if (MyCenterWeb.webView != null) {
                        MyCenterWeb.onclick4();
                    }
                }
            }
        });

        // The gesture check runs once per start of the app.
        getSharedPreferences("test", MODE_PRIVATE).edit().putString("UserFirstOn", "1").commit();
        Intent intent = new Intent(this, statrActivity.class);
        // The splash receives "main" under "index"; LaunchTest only checks that the extra is
        // present.
        intent.putExtra("index", "main");
        intent.setAction(getIntent().getAction());
        intent.setData(getIntent().getData());
        startActivity(intent);
    }
}
