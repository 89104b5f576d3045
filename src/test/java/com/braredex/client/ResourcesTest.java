package com.braredex.client;

import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.NavGraph;
import androidx.navigation.Navigation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(AppTestRunner.class)
public class ResourcesTest {

    /** Every screen, dialog and row layout inflates in the app's theme, and every destination's class exists. */
    @Test
    public void layoutsInflateAndDestinationsResolve() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LayoutInflater inflater = LayoutInflater.from(activity);
        List<String> failed = new ArrayList<>();
        for (File file : new File("src/main/res/layout").listFiles()) {
            String name = file.getName().replace(".xml", "");
            if (name.equals("activity_main") || name.equals("fragment_calculator")) {
                continue; // hold the nav host and child fragments; shown by the start and selling tests
            }
            try {
                boolean merge = new String(Files.readAllBytes(file.toPath())).contains("<merge");
                inflater.inflate(R.layout.class.getField(name).getInt(null), new FrameLayout(activity), merge);
            } catch (RuntimeException e) {
                failed.add(name + ": " + e);
            }
        }
        NavController nav = Navigation.findNavController(activity, R.id.nav_host_fragment);
        NavGraph graph = nav.getGraph();
        for (NavDestination destination : graph) {
            String className = ((androidx.navigation.fragment.FragmentNavigator.Destination) destination).getClassName();
            try {
                Class.forName(className);
            } catch (ClassNotFoundException e) {
                failed.add("destination " + className);
            }
        }
        assertTrue(String.join("\n", failed), failed.isEmpty());
    }
}
