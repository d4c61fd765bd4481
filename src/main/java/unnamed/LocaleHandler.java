package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.os.LocaleList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Tells Dart the device's locales. The bridge holds the engine's messenger.
 */
public final class LocaleHandler {
    public final PairHolder bridge;

    public LocaleHandler(Context context, PairHolder bridge) {
        this.bridge = bridge;
    }

    /**
     * Sends {"method":"setLocale","args":[language, country, script, variant, ...]} on
     * "flutter/localization": four strings per locale, in the configuration's order.
     */
    public void applyConfiguration(Configuration configuration) {
        LocaleList locales = configuration.getLocales();
        ArrayList args = new ArrayList();
        for (int i = 0; i < locales.size(); i++) {
            Locale locale = locales.get(i);
            args.add(locale.getLanguage());
            args.add(locale.getCountry());
            args.add(locale.getScript());
            args.add(locale.getVariant());
        }
        HashMap call = new HashMap();
        call.put("method", "setLocale");
        call.put("args", args);
        Messenger messenger = ((MessageExecutor) bridge.first).messageHandler;
        messenger.send("flutter/localization", JsonMessageCodec.INSTANCE.encode(call), null);
    }
}
