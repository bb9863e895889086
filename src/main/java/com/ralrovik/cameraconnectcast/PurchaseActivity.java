package com.ralrovik.cameraconnectcast;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrovik.cameraconnectcast.aic.R;

import java.util.Arrays;
import java.util.List;

/**
 * The purchase screen: one button per product of the payment provider; a tap buys that product
 * through the provider, which asks how to pay (WeChat Pay or Alipay). A purchase that went through
 * finishes the screen with RESULT_OK; the opener checks the purchases again in any case.
 */
public class PurchaseActivity extends AppCompatActivity {
    private static final List<String> PRODUCT_IDS = Arrays.asList("ccc_pro", "ccc_lite", "ccc_lite2", "ccc_upgrade");
    private PaymentProvider paymentProvider;
    private LinearLayout productList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        boolean systemDarkMode = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        boolean darkMode = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("prefDarkmode", systemDarkMode);
        setTheme(darkMode ? R.style.PurchaseThemeDark : R.style.PurchaseTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);
        productList = findViewById(R.id.products);

        paymentProvider = PaymentProvider.create(this);
        if (paymentProvider == null) {
            finish();
            return;
        }
        paymentProvider.queryInAppProducts(PRODUCT_IDS, new PaymentProvider.ListCallback<PaymentProvider.Product>() {
            @Override
            public void onSuccess2(List<PaymentProvider.Product> list) {
                for (PaymentProvider.Product product : list) {
                    addProduct(product);
                }
            }

            @Override
            public void onFailure(Exception e) {
                finish();
            }
        });
    }

    private void addProduct(PaymentProvider.Product product) {
        Button button = new Button(this);
        button.setText(getString(R.string.product_button, product.getName(), product.getPrice(), product.getDescription()));
        button.setOnClickListener(view -> paymentProvider.purchase(product, this::onPurchaseResult));
        productList.addView(button);
    }

    private void onPurchaseResult(boolean ok) {
        if (ok) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    /**
     * The provider's own screens answer here: HMS purchase (2302), sign-in (2021).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        paymentProvider.onActivityResult(requestCode, resultCode, data);
    }
}
