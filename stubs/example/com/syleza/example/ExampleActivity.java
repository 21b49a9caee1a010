/*
 * The example app's one screen: a scrollable list tracked by AIDeal as an item page, an event with
 * parameters and a profile field for QG.
 */
package com.syleza.example;

import android.app.Activity;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syleza.sdk.QG;
import com.syleza.sdk.aideal.AID;
import com.syleza.sdk.aideal.AIDPageType;

import org.json.JSONException;
import org.json.JSONObject;

public class ExampleActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new LinearLayoutManager(this));
        setContentView(list);
        AID.initPage(this, AIDPageType.ITEM, list, false, 1200f, null);
        try {
            QG.getInstance(this).logEvent("product_viewed", new JSONObject().put("id", 42).put("name", "Trail shoe"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        QG.getInstance(this).setCity("Lyon");
    }
}
