/*
 * Reads the pro state at creation and adds the SendFragment on a fresh start. It asks that
 * fragment to refresh its ad icon on each start and after each purchase attempt.
 */
package com.telnelio.wfs.whatsapp.file.sender;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.telnelio.wfs.whatsapp.file.sender.billing.StoreBilling;

public class MainActivity extends AppCompatActivity {
    static final String PRODUCT_PRO = "pro";

    final StoreBilling billing = new StoreBilling();
    boolean isPro;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        isPro = billing.isBought(PRODUCT_PRO);
        // After recreation the fragment manager restores the existing SendFragment, so adding
        // another here would stack a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new SendFragment()).commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The fragment's view exists from here on.
        setupAdIcon();
    }

    void startProPurchase() {
        // The pro flag takes the purchase answer, and the icon is refreshed whether or not it was
        // bought.
        isPro = billing.purchase(PRODUCT_PRO);
        if (!isPro) {
            Toast.makeText(this, "Pro was not bought.", Toast.LENGTH_SHORT).show();
        }
        setupAdIcon();
    }

    private void setupAdIcon() {
        SendFragment sendFragment = (SendFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        if (sendFragment != null) {
            sendFragment.setupAdIcon();
        }
    }
}
