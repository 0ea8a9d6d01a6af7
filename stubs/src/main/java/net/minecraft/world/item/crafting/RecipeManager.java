// Stand-in for net.minecraft.world.item.crafting.RecipeManager (Minecraft 1.21.1): the recipes of
// data/<ns>/recipe/<path>.json on the classpath (shaped, shapeless, smelting, blasting; other types
// are skipped), by id.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class RecipeManager {
    private final Map<ResourceLocation, RecipeHolder<?>> byName = new LinkedHashMap<>();

    /**
     * Real recipes come from data packs on each reload, with a logged error for each file that
     * fails to parse; this stub reads the classpath once and drops unknown types silently.
     */
    public RecipeManager() {
        for (ResourceLocation id : MinecraftServer.dataFiles("recipe")) {
            Recipe<?> recipe = parse(MinecraftServer.readData(id.getNamespace(), "recipe", id.getPath()).getAsJsonObject());
            if (recipe != null) {
                byName.put(id, new RecipeHolder<>(id, recipe));
            }
        }
    }

    public Optional<RecipeHolder<?>> byKey(ResourceLocation id) {
        return Optional.ofNullable(byName.get(id));
    }

    private static Recipe<?> parse(JsonObject json) {
        String type = json.has("type") ? json.get("type").getAsString() : "";
        switch (type) {
            case "minecraft:crafting_shaped": {
                List<String> pattern = new ArrayList<>();
                json.getAsJsonArray("pattern").forEach(e -> pattern.add(e.getAsString()));
                JsonObject key = json.getAsJsonObject("key");
                // The real pattern also trims blank outer rows and columns and rejects rows of
                // unequal width or unused keys; here the grid is taken as written, with the first
                // row's width.
                int width = pattern.isEmpty() ? 0 : pattern.get(0).length();
                NonNullList<Ingredient> ingredients = NonNullList.withSize(width * pattern.size(), Ingredient.EMPTY);
                for (int row = 0; row < pattern.size(); row++) {
                    for (int col = 0; col < width; col++) {
                        String c = String.valueOf(pattern.get(row).charAt(col));
                        if (!c.equals(" ")) {
                            ingredients.set(row * width + col, ingredient(key.get(c)));
                        }
                    }
                }
                return new ShapedRecipe(width, pattern.size(), ingredients, result(json.get("result")));
            }
            case "minecraft:crafting_shapeless": {
                NonNullList<Ingredient> ingredients = NonNullList.create();
                json.getAsJsonArray("ingredients").forEach(e -> ingredients.add(ingredient(e)));
                return new ShapelessRecipe(ingredients, result(json.get("result")));
            }
            case "minecraft:smelting":
                return new SmeltingRecipe(ingredient(json.get("ingredient")), result(json.get("result")),
                        json.has("experience") ? json.get("experience").getAsFloat() : 0.0F,
                        json.has("cookingtime") ? json.get("cookingtime").getAsInt() : 200);
            case "minecraft:blasting":
                return new BlastingRecipe(ingredient(json.get("ingredient")), result(json.get("result")),
                        json.has("experience") ? json.get("experience").getAsFloat() : 0.0F,
                        json.has("cookingtime") ? json.get("cookingtime").getAsInt() : 100);
            default:
                return null;
        }
    }

    /** {"item": id}, {"tag": id}, or a list of those. */
    private static Ingredient ingredient(JsonElement json) {
        List<Item> items = new ArrayList<>();
        List<TagKey<Item>> tags = new ArrayList<>();
        List<JsonElement> choices = new ArrayList<>();
        if (json.isJsonArray()) {
            json.getAsJsonArray().forEach(choices::add);
        } else {
            choices.add(json);
        }
        for (JsonElement e : choices) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("tag")) {
                tags.add(TagKey.create(Registries.ITEM, ResourceLocation.parse(o.get("tag").getAsString())));
            } else {
                items.add(BuiltInRegistries.ITEM.get(ResourceLocation.parse(o.get("item").getAsString())));
            }
        }
        return Ingredient.of(items, tags);
    }

    /** {"id": id, "count": n} (or "item" for the id). */
    private static ItemStack result(JsonElement json) {
        JsonObject o = json.getAsJsonObject();
        // The real result codec reads only id, not item, and also reads a components field, which
        // is ignored here.
        String id = o.has("id") ? o.get("id").getAsString() : o.get("item").getAsString();
        return new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(id)),
                o.has("count") ? o.get("count").getAsInt() : 1);
    }
}
