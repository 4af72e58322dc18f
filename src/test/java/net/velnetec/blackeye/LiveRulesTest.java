package net.velnetec.blackeye;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LiveRulesTest {
  private static List<TextView> texts(View view, List<TextView> found) {
    if (view instanceof TextView) found.add((TextView) view);
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), found);
    return found;
  }

  @Test public void channelListShowsLocalizedRowsAndHandsOnTheSelectedIndex() throws Exception {
    JSONArray channels = new JSONArray()
        .put(new org.json.JSONObject().put("index", 4).put("title", "Uno").put("category", "Deportes").put("active", true))
        .put(new org.json.JSONObject().put("index", 7).put("title", "Dos").put("category", "Noticias"));
    List<Integer> selected = new ArrayList<>();
    LiveChannelList list = new LiveChannelList(RuntimeEnvironment.getApplication(), channels, selected::add);
    list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 600, 900);
    List<TextView> shown = texts(list, new ArrayList<>());
    assertEquals("CANALES", shown.get(0).getText().toString());
    assertEquals("Categoría: Todas", shown.get(2).getText().toString());
    ListView rows = null;
    for (int i = 0; i < ((ViewGroup) list.getChildAt(0)).getChildCount(); i++)
      if (((ViewGroup) list.getChildAt(0)).getChildAt(i) instanceof ListView) rows = (ListView) ((ViewGroup) list.getChildAt(0)).getChildAt(i);
    assertEquals("\u25b6 Uno", ((TextView) rows.getAdapter().getView(0, null, rows)).getText().toString());
    assertEquals("1 de 2 · OK para ver · mantén OK para favorito", shown.get(shown.size() - 1).getText().toString());
    list.move(1);
    list.confirm();
    assertEquals(List.of(7), selected);
  }
}
