package com.zaltavik.ondago;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every layout of the app (the fields of R.layout that src/main/res/layout defines; com.zaltavik.shared.mobile.R
 * names the same resources) inflates the way the code that uses it inflates it: with the LayoutInflater of its
 * activity (themed from the manifest, AppCompat's view factory installed as AppCompatActivity.onCreate does),
 * into a parent of the type the code gives, and each id the code looks up in it is there with a view of the type
 * the code casts it to (MenuItem: an item of the drawer menu that the code finds). The table (layouts.tsv, from
 * the resource inventory) names for each layout its activity, its parent and those ids. All failures are
 * collected so that one run shows every broken layout.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest extends AppTest {

    @Test
    public void everyLayoutInflatesWhereItIsUsed() throws Exception {
        Map<String, String[]> table = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                getClass().getResourceAsStream("layouts.tsv"), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (!line.startsWith("#")) table.put(line.split("\t")[0], line.split("\t", -1));
            }
        }
        File layoutDir = new File("../src/main/res/layout").isDirectory()
                ? new File("../src/main/res/layout") : new File("src/main/res/layout");
        List<String> failures = new ArrayList<>();
        for (Field field : R.layout.class.getFields()) {
            String name = field.getName();
            if (!new File(layoutDir, name + ".xml").exists()) continue; // a library's layout
            String[] row = table.remove(name);
            if (row == null) {
                failures.add(name + ": not in layouts.tsv");
                continue;
            }
            try {
                check(field.getInt(null), row, failures);
            } catch (Throwable e) {
                Throwable cause = e;
                while (cause.getCause() != null) cause = cause.getCause();
                failures.add(name + ": " + e + (cause != e ? " <- " + cause : ""));
            }
        }
        for (String name : table.keySet()) failures.add(name + ": in layouts.tsv but no layout file");
        assertTrue(failures.size() + " layout(s) fail:\n" + String.join("\n", failures), failures.isEmpty());
    }

    /**
     * row: layout, host activity, parent ("-": none; "+": attachToRoot; "*": the host is created first, so that its
     * fragment manager takes the layout's fragment tags), "id:Type|Type" ... ("." = the root).
     */
    private static void check(int layout, String[] row, List<String> failures) throws Exception {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(hostClass(row[1]));
        Activity host = row[2].endsWith("*") ? controller.create().get() : controller.get();
        if (host instanceof AppCompatActivity && !row[2].endsWith("*")) {
            ((AppCompatActivity) host).getDelegate().installViewFactory();
        }
        boolean attach = row[2].endsWith("+");
        String parentType = row[2].replaceAll("[+*]", "");
        ViewGroup parent = parentType.equals("-") ? null
                : (ViewGroup) type(parentType).getConstructor(android.content.Context.class).newInstance(host);
        if (parent instanceof RecyclerView) ((RecyclerView) parent).setLayoutManager(new LinearLayoutManager(host));
        View view = LayoutInflater.from(host).inflate(layout, parent, attach);
        if (row.length < 4 || row[3].isEmpty()) return;
        for (String expected : row[3].split(" ")) {
            String id = expected.substring(0, expected.indexOf(':'));
            String types = expected.substring(id.length() + 1);
            int idValue = id.equals(".") ? 0 : R.id.class.getField(id).getInt(null);
            View found = id.equals(".") ? view : view.findViewById(idValue);
            View drawer = view.findViewById(R.id.nav_view);
            if (found == null && drawer instanceof NavigationView && ((NavigationView) drawer).getHeaderCount() > 0) {
                found = ((NavigationView) drawer).getHeaderView(0).findViewById(idValue); // the drawer's header
            }
            if (types.equals("MenuItem")) { // an item of the drawer's menu (navigationView.menu.findItem(id))
                if (!(drawer instanceof NavigationView) || ((NavigationView) drawer).getMenu().findItem(idValue) == null) {
                    failures.add(row[0] + ": the drawer menu has no item " + id);
                }
                continue;
            }
            boolean ok = false;
            for (String t : types.split("\\|")) {
                ok |= found != null && type(t).isInstance(found);
            }
            if (!ok) {
                failures.add(row[0] + ": " + id + " is " + (found == null ? "missing" : found.getClass().getName())
                        + ", code expects " + types);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> hostClass(String simpleName) throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        android.content.pm.PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                android.content.pm.PackageManager.GET_ACTIVITIES);
        for (android.content.pm.ActivityInfo activity : info.activities) {
            if (activity.name.endsWith("." + simpleName)) return (Class<? extends Activity>) Class.forName(activity.name);
        }
        throw new ClassNotFoundException(simpleName + " is not in the manifest");
    }

    private static final String[][] PREFIXES = {{"o.", "com.zaltavik.ondago."}, {"s.", "com.zaltavik.shared.mobile."},
            {"material.", "com.google.android.material."}, {"appcompat.", "androidx.appcompat.widget."},
            {"constraintlayout.", "androidx.constraintlayout.widget."}};

    private static Class<?> type(String name) throws ClassNotFoundException {
        for (String[] prefix : PREFIXES) {
            if (name.startsWith(prefix[0])) return Class.forName(prefix[1] + name.substring(prefix[0].length()));
        }
        if (name.contains(".")) return Class.forName(name);
        for (String pkg : new String[] {"android.widget.", "android.view.", "android.webkit.", "androidx.recyclerview.widget."}) {
            try {
                return Class.forName(pkg + name);
            } catch (ClassNotFoundException e) {
                // next package
            }
        }
        throw new ClassNotFoundException(name);
    }
}
