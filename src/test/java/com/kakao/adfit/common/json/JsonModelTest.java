/*
 * Checks JsonModel's round trip on a Page model. populate fills only @JsonKey fields, including a
 * nested model, a list of models, a list of strings and a list typed as JsonModel; toJson writes
 * those same fields back out.
 */
package com.kakao.adfit.common.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class JsonModelTest {

    public static class Item extends JsonModel {
        @JsonKey(key = "name")
        public String name;

        public Item(Class<?> modelClass) {
            super(modelClass);
        }
    }

    public static class Page extends JsonModel {
        @JsonKey(key = "title")
        public String title = "untitled";
        @JsonKey(key = "count")
        public Integer count;
        @JsonKey(key = "main")
        public Item main;
        @JsonKey(key = "items")
        public ArrayList<Item> items;
        @JsonKey(key = "tags")
        public ArrayList<String> tags;
        @JsonKey(key = "ads")
        public ArrayList<JsonModel> ads;
        public String unmapped;

        public Page() {
            // Item.class is passed up; the cast at the ads assertion expects each entry of the
            // JsonModel-typed list to be built as an Item.
            super(Item.class);
        }
    }

    @Test
    public void populatesAndSerializesPlainNestedAndListFields() throws Exception {
        JSONObject json = new JSONObject("{\"count\":3,\"main\":{\"name\":\"a\"},\"items\":[{\"name\":\"b\"},{\"name\":\"c\"}],"
                + "\"tags\":[\"x\",\"y\"],\"ads\":[{\"name\":\"ad\"}],\"unmapped\":\"z\"}");
        Page page = new Page();
        page.populate(json);

        assertEquals("untitled", page.title);
        assertEquals(Integer.valueOf(3), page.count);
        assertEquals("a", page.main.name);
        assertEquals("c", page.items.get(1).name);
        assertEquals(Arrays.asList("x", "y"), page.tags);
        assertEquals("ad", ((Item) page.ads.get(0)).name);
        assertEquals(null, page.unmapped);

        JSONObject out = page.toJson();
        assertEquals("untitled", out.getString("title"));
        assertEquals("b", out.getJSONArray("items").getJSONObject(0).getString("name"));
        assertEquals("y", out.getJSONArray("tags").getString(1));
        assertEquals("a", out.getJSONObject("main").getString("name"));
        assertEquals("ad", out.getJSONArray("ads").getJSONObject(0).getString("name"));
        assertFalse(out.has("unmapped"));
    }
}
