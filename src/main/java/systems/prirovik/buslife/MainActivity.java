/*
 * Starts the Capacitor bridge with the download plugin registered. It makes the back button ask
 * the web page first, and moves the app to the background when the page does not handle the press.
 */
package systems.prirovik.buslife;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Свой плагин регистрируем до super.onCreate().
        registerPlugin(DownloadPlugin.class);
        super.onCreate(savedInstanceState);

        // Кнопка «назад»: сначала спрашиваем веб-приложение, иначе сворачиваемся.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Before the bridge and WebView exist, back simply moves the app to the
                // background.
                WebView wv = (getBridge() != null) ? getBridge().getWebView() : null;
                if (wv == null) {
                    moveTaskToBack(true);
                    return;
                }
                wv.evaluateJavascript(
                        "(function(){try{return window.__prirovikAndroidBack?window.__prirovikAndroidBack():false;}catch(e){return false;}})()",
                        value -> {
                            // The callback gets the JSON-encoded result, so only a boolean true
                            // keeps the app in front; false, null, a thrown error or any other
                            // value backgrounds it.
                            if (!"true".equals(value)) {
                                moveTaskToBack(true); // Сворачиваем приложение, а не закрываем.
                            }
                        }
                );
            }
        });
    }
}
