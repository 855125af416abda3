/*
 * Builds the root list from a string array of class names. Each name is turned into a title
 * through a string resource looked up by name, and a tap starts the class of that name in this
 * package. The names stay in a field so the tapped position maps back to its class.
 */
package com.mivorio.dev842139.app956582;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The root screen: lists every screen by its title (R.array.root_screen_classes names them,
 * each titled by its <name>_activity_title string) and opens the one tapped.
 */
public class MainActivity extends MivorioActivity implements AdapterView.OnItemClickListener {
  private String[] screens;

  @Override
  protected void setContentView() {
    setContentView(R.layout.main_list);
    screens = getResources().getStringArray(R.array.root_screen_classes);
    String[] titles = new String[screens.length];
    for (int i = 0; i < screens.length; i++) {
      // getIdentifier returns 0 when no <name>_activity_title string exists, and getString(0) then
      // throws Resources.NotFoundException, so every listed class needs that string.
      titles[i] = getString(getResources().getIdentifier(screens[i] + "_activity_title", "string", getPackageName()));
    }
    ListView list = findViewById(R.id.screen_list);
    list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    list.setOnItemClickListener(this);
  }

  @Override
  public String[] getParentClassNamesArray() {
    // The root screen has no parent, so getParentClass gives null and Up only finishes this
    // screen.
    return new String[0];
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // The simple name from the array is prefixed with this package, e.g. "Foo" becomes
    // "com.mivorio.dev842139.app956582.Foo"; the class must be declared in the manifest for
    // startActivity to find it.
    startActivity(new Intent().setClassName(this, MainActivity.class.getPackage().getName() + "." + screens[position]));
  }
}
