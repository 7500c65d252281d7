// Stand-in for the DCloud uni-app runtime (the host program that loads the plug-ins), not the real SDK.
// The host's part of a page call: find the feature named in assets/data/dcloud_properties.xml,
// create it once, start it, call the action and hand back its return value.
package io.dcloud.application;

import android.app.Application;
import android.content.Context;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DCloudApplication extends Application {

    private final Map<String, StandardFeature> features = new HashMap<>();

    /** Runs a page's call of feature.action(args) as the runtime would; null for a void action. */
    public synchronized Object execFeature(IWebview webview, String feature, String action, JSONArray args) throws Exception {
        StandardFeature instance = features.get(feature);
        if (instance == null) {
            instance = (StandardFeature) Class.forName(featureClass(webview.getContext(), feature)).newInstance();
            instance.onStart(webview.getContext(), null, new String[0]);
            features.put(feature, instance);
        }
        return instance.getClass().getMethod(action, IWebview.class, JSONArray.class).invoke(instance, webview, args);
    }

    private static String featureClass(Context context, String feature) throws Exception {
        try (InputStream in = context.getAssets().open("data/dcloud_properties.xml")) {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("feature");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element element = (Element) nodes.item(i);
                if (element.getAttribute("name").equals(feature)) {
                    return ((Element) element.getElementsByTagName("module").item(0)).getAttribute("value");
                }
            }
        }
        throw new ClassNotFoundException("no feature " + feature + " in dcloud_properties.xml");
    }
}
