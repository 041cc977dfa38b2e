/*
 * Runs the mod end to end on a temporary game folder. Each test writes .mcpack zips with
 * Packs.mcpack, starts the mod with Packs.start and reads each resulting "-converted.zip" back as
 * a map from entry name to bytes. The tests cover pack metadata, skipping of up-to-date or
 * unreadable packs, lang and sound conversion, texture renaming and re-encoding, animation
 * metadata, precedence when several sources map to one path, and conversion of a pack dropped in
 * while the watcher runs.
 */
package nsz.bedrock;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class McpackConverterTest {
    /**
     * Prefix of every texture in the output zip; expected names are this plus a path relative to
     * the textures folder.
     */
    private static final String T = "assets/minecraft/textures/";

    @TempDir
    Path gameDir;

    /**
     * JUnit makes a new instance for each test method by default, so numbering starts again at p1
     * in every test.
     */
    private int packs;

    /**
     * Puts a pack of the given entries in bedrockpacks, starts the mod and reads its output.
     */
    private Map<String, byte[]> convert(Object... entries) throws Exception {
        // Each call adds a new pack next to the earlier ones, so a fresh name keeps it from
        // reading an earlier call's output.
        String name = "p" + (++packs);
        Packs.mcpack(gameDir.resolve("bedrockpacks/" + name + ".mcpack"), entries);
        Packs.start(gameDir);
        // The output name is the pack file name without ".mcpack", followed by "-converted.zip".
        return Packs.read(gameDir.resolve("resourcepacks/" + name + "-converted.zip"));
    }

    /**
     * Built by plain concatenation with no escaping, so names and descriptions passed here must
     * not contain quotes or backslashes.
     */
    private static String manifest(String name, String description) {
        return "{\"header\":{\"name\":\"" + name + "\",\"description\":\"" + description + "\"}}";
    }

    private static String description(Path zip) throws IOException {
        return Packs.json(Packs.read(zip).get("pack.mcmeta")).getAsJsonObject("pack").get("description").getAsString();
    }

    private static void assertPng(byte[] data) {
        // Checks the PNG signature at bytes 1 to 3; the length check keeps those reads in range,
        // and byte 0 is not checked.
        assertTrue(data != null && data.length > 4 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G');
    }

    @Test
    void clientStartConvertsPacksFromBothFoldersAndSkipsUpToDateAndBrokenOnes() throws Exception {
        byte[] icon = Packs.png(4, 4, 0xff0000);
        // The space and the "!" in "My Pack!" each become "-", which gives the output name
        // "My-Pack--converted.zip" used below.
        Path mine = Packs.mcpack(gameDir.resolve("bedrockpacks/My Pack!.mcpack"),
                "manifest.json", manifest("Foo", "Bar"), "pack_icon.png", icon);
        // A pack placed in resourcepacks is converted too; its blank description leaves only the
        // name in the converted description.
        Packs.mcpack(gameDir.resolve("resourcepacks/other.mcpack"), "manifest.json", manifest("Other", " "));
        // Plain text is not a zip at all, while the next file starts with the zip signature
        // letters but has no zip structure; neither may yield output or stop the other packs.
        Files.writeString(gameDir.resolve("bedrockpacks/bad.mcpack"), "not a zip");
        Files.writeString(gameDir.resolve("bedrockpacks/broken.mcpack"), "PK but no zip");
        // The result is a readable zip whose single entry fails only when its data is inflated.
        Path corrupt = Packs.mcpack(gameDir.resolve("bedrockpacks/corrupt.mcpack"), "pack_icon.png", icon);
        byte[] bytes = Files.readAllBytes(corrupt);
        bytes[30 + "pack_icon.png".length()] = 7; // the icon's data now starts with an invalid deflate block
        Files.write(corrupt, bytes);
        Packs.start(gameDir);

        Path out = gameDir.resolve("resourcepacks/My-Pack--converted.zip");
        Map<String, byte[]> zip = Packs.read(out);
        JsonObject pack = Packs.json(zip.get("pack.mcmeta")).getAsJsonObject("pack");
        assertEquals(46, pack.get("pack_format").getAsInt());
        // The description joins "Converted Bedrock pack: ", the manifest name, " - " and the
        // manifest description.
        assertEquals("Converted Bedrock pack: Foo - Bar", pack.get("description").getAsString());
        // The pack_icon.png bytes are copied unchanged as pack.png.
        assertArrayEquals(icon, zip.get("pack.png"));
        assertEquals("Converted Bedrock pack: Other", description(gameDir.resolve("resourcepacks/other-converted.zip")));
        assertFalse(Files.exists(gameDir.resolve("resourcepacks/bad-converted.zip")));
        assertFalse(Files.exists(gameDir.resolve("resourcepacks/broken-converted.zip")));
        assertFalse(Files.exists(gameDir.resolve("resourcepacks/corrupt-converted.zip")));

        // Rewriting the source gives it a current modification time, so the test sets its times
        // explicitly rather than rely on clock granularity.
        Packs.mcpack(mine, "manifest.json", manifest("Foo", "New"));
        long converted = Files.getLastModifiedTime(out).toMillis();
        // Source one minute older than the output counts as up to date, so the next start leaves
        // the old description in place.
        Files.setLastModifiedTime(mine, FileTime.fromMillis(converted - 60_000));
        Packs.start(gameDir);
        assertEquals("Converted Bedrock pack: Foo - Bar", description(out));
        // Source one minute newer than the output is converted again and replaces the output.
        Files.setLastModifiedTime(mine, FileTime.fromMillis(converted + 60_000));
        Packs.start(gameDir);
        assertEquals("Converted Bedrock pack: Foo - New", description(out));
    }

    @Test
    void langAndJsonTextsBecomeJavaLangFiles() throws Exception {
        // Lang lines split at the first "=" (key a.b, value Hello=World) or at ":" with spaces
        // trimmed (c and d); the byte order mark, "#" comment lines, blank lines and the line with
        // an empty key are dropped. File names are lowercased with "-" turned into "_": en_US
        // gives en_us and pt-BR gives pt_br.
        Map<String, byte[]> zip = convert(
                "texts/en_US.lang", "\uFEFFa.b=Hello=World\n# note\n\nc : d\n=no key\n",
                "texts/pt-BR.json", "{\"x\":\"y\",\"n\":{\"k\":1}}");
        assertEquals(Packs.json("{\"a.b\":\"Hello=World\",\"c\":\"d\"}".getBytes()), Packs.json(zip.get("assets/minecraft/lang/en_us.json")));
        // Non-string JSON values become their JSON text: the object {"k":1} is written as the
        // string "{\"k\":1}".
        assertEquals(Packs.json("{\"x\":\"y\",\"n\":\"{\\\"k\\\":1}\"}".getBytes()), Packs.json(zip.get("assets/minecraft/lang/pt_br.json")));
    }

    @Test
    void folderTexturesGetJavaNamesAsPngWithAliasCopies() throws Exception {
        byte[] font = Packs.png(2, 2, 0x00ff00);
        byte[] chest = Packs.png(2, 2, 0x0000ff);
        Map<String, byte[]> zip = convert(
                "textures/blocks/grass_side.tga", Packs.tga(1, 1, 24, false, "", 0x123456),
                "textures/items/apple.jpg", Packs.image("jpg", 8, 8, 0xffffff),
                "textures/ui/crosshair.tga", Packs.tga(1, 1, 32, true, "", 0x80ff0000),
                "font/default8.png", font,
                "textures/blocks/chest_double.png", chest);
        // The font image lands at both font/default and font/ascii, and chest_double at all three
        // chest entity paths, each an unchanged copy.
        assertEquals(0xff123456, Packs.decode(zip.get(T + "block/grass_block_side.png")).getRGB(0, 0));
        assertPng(zip.get(T + "item/apple.png"));
        assertEquals(8, Packs.decode(zip.get(T + "item/apple.png")).getWidth());
        byte[] crosshair = zip.get(T + "gui/sprites/crosshair/crosshair.png");
        assertPng(crosshair);
        assertArrayEquals(crosshair, zip.get(T + "gui/sprites/crosshair.png"));
        assertArrayEquals(crosshair, zip.get(T + "gui/crosshair.png"));
        assertArrayEquals(font, zip.get(T + "font/default.png"));
        assertArrayEquals(font, zip.get(T + "font/ascii.png"));
        assertArrayEquals(chest, zip.get(T + "entity/chest/normal.png"));
        assertArrayEquals(chest, zip.get(T + "entity/chest/normal_left.png"));
        assertArrayEquals(chest, zip.get(T + "entity/chest/normal_right.png"));
    }

    @Test
    void textureJsonsFillOnlyPathsTheFolderPassLeftFree() throws Exception {
        byte[] red = Packs.png(2, 2, 0xff0000);
        byte[] blue = Packs.png(2, 2, 0x0000ff);
        byte[] green = Packs.png(2, 2, 0x00ff00);
        // red goes to grass_block_side in the folder pass, so the terrain_texture entry for
        // grass_side that points at blue cannot replace it. planks_cherry has no folder mapping,
        // so its JSON entry gives green as block/cherry_planks. In item_texture the missing
        // custom/none is passed over, and custom/sw, an opaque blue TGA, becomes
        // item/wooden_sword.
        Map<String, byte[]> zip = convert(
                "textures/blocks/grass_side.png", red,
                "textures/custom/other.png", blue,
                "textures/custom/cp.png", green,
                "textures/custom/sw.tga", Packs.tga(1, 1, 24, true, "", 0x0000ff),
                "textures/terrain_texture.json", "{\"texture_data\":{\"planks_cherry\":{\"textures\":\"textures/custom/cp\"},"
                        + "\"grass_side\":{\"textures\":\"textures/custom/other\"}}}",
                "textures/item_texture.json", "{\"texture_data\":{\"item_sword_wood\":{\"textures\":[\"textures/custom/none\",\"textures/custom/sw\"]}}}");
        assertArrayEquals(green, zip.get(T + "block/cherry_planks.png"));
        assertArrayEquals(red, zip.get(T + "block/grass_block_side.png"));
        assertEquals(0xff0000ff, Packs.decode(zip.get(T + "item/wooden_sword.png")).getRGB(0, 0));
    }

    @Test
    void verticalStripsOfSquareFramesAndFireGetAnimationMeta() throws Exception {
        // lava_flow is 16x64, four square frames, and takes ticks_per_frame 3 from
        // flipbook_textures. clock (8x16) takes frame_time 4 from item_texture, and seagrass (4x8)
        // takes frametime 5 from terrain_texture. water (4x8) has no JSON entry and gets frametime
        // 2. tall (24 is not a multiple of 16) and wide (wider than high) get no metadata. The
        // single 16x16 fire_0 frame still gets frametime 2. In each case height equals the image
        // width.
        Map<String, byte[]> zip = convert(
                "textures/blocks/lava_flow.png", Packs.png(16, 64, 1),
                "textures/flipbook_textures.json", "{\"flipbook_textures\":[{\"texture\":\"textures/blocks/lava_flow\",\"ticks_per_frame\":3}]}",
                "textures/items/clock.png", Packs.png(8, 16, 1),
                "textures/item_texture.json", "{\"texture_data\":{\"clock\":{\"textures\":\"textures/items/clock\",\"animated\":{\"frame_time\":4}}}}",
                "textures/custom/sea.png", Packs.png(4, 8, 1),
                "textures/terrain_texture.json", "{\"texture_data\":{\"seagrass\":{\"textures\":\"textures/custom/sea\",\"animation\":{\"frametime\":5}}}}",
                "textures/blocks/water.png", Packs.png(4, 8, 1),
                "textures/blocks/tall.png", Packs.png(16, 24, 1),
                "textures/blocks/wide.png", Packs.png(32, 16, 1),
                "textures/blocks/fire_0.png", Packs.png(16, 16, 1));
        assertEquals(anim(3, 16), Packs.json(zip.get(T + "block/lava_flow.png.mcmeta")));
        assertEquals(anim(4, 8), Packs.json(zip.get(T + "item/clock.png.mcmeta")));
        assertEquals(anim(5, 4), Packs.json(zip.get(T + "block/seagrass.png.mcmeta")));
        assertEquals(anim(2, 4), Packs.json(zip.get(T + "block/water.png.mcmeta")));
        assertNull(zip.get(T + "block/tall.png.mcmeta"));
        assertNull(zip.get(T + "block/wide.png.mcmeta"));
        assertEquals(anim(2, 16), Packs.json(zip.get(T + "block/fire_0.png.mcmeta")));
    }

    /**
     * Gson compares JsonObjects by their members, so the key order in the converted file does not
     * affect these assertions.
     */
    private static JsonObject anim(int frameTime, int height) {
        return Packs.json(("{\"animation\":{\"frametime\":" + frameTime + ",\"height\":" + height + "}}").getBytes());
    }

    @Test
    void soundsAreCopiedAndDefinitionsBecomeSoundsJson() throws Exception {
        byte[] click = "OggS click".getBytes();
        // random/click.ogg is copied under assets/minecraft/sounds and also yields a
        // ui.button.click event with no definition for it. Definitions accept plain strings and
        // objects with "name"; the "sounds/" prefix and ".ogg" are stripped. "silent" lists only
        // an entry without a name and is left out entirely. Every event gets replace true.
        Map<String, byte[]> zip = convert(
                "sounds/random/click.ogg", click,
                "sounds/sound_definitions.json", "{\"sound_definitions\":{"
                        + "\"mob.cow.say\":{\"sounds\":[\"sounds/mob/cow/say1.ogg\",{\"name\":\"sounds/mob/cow/say2\"}]},"
                        + "\"silent\":{\"sounds\":[{\"volume\":1}]}}}");
        assertArrayEquals(click, zip.get("assets/minecraft/sounds/random/click.ogg"));
        assertEquals(Packs.json(("{\"mob.cow.say\":{\"replace\":true,\"sounds\":[\"mob/cow/say1\",\"mob/cow/say2\"]},"
                + "\"ui.button.click\":{\"replace\":true,\"sounds\":[\"random/click\"]}}").getBytes()),
                Packs.json(zip.get("assets/minecraft/sounds.json")));

        // A sound_definitions.json at the pack root is read too, and a click file under sounds/ui
        // adds no event of its own, so only the defined event appears.
        zip = convert("sounds/ui/click.ogg", click,
                "sound_definitions.json", "{\"sound_definitions\":{\"ui.button.click\":{\"sounds\":[\"sounds/ui/press\"]}}}");
        assertEquals(Packs.json("{\"ui.button.click\":{\"replace\":true,\"sounds\":[\"ui/press\"]}}".getBytes()),
                Packs.json(zip.get("assets/minecraft/sounds.json")));
    }

    @Test
    void packDroppedIntoResourcepacksWhileRunningIsConverted() throws Exception {
        // The mod starts before the pack exists, so only the watcher can convert it.
        Packs.start(gameDir);
        // Built outside resourcepacks so that a partly written file never appears in the watched
        // folder.
        Path made = Packs.mcpack(gameDir.resolve("made.mcpack"), "manifest.json", manifest("Dropped", ""));
        // moved in whole, so that the watcher sees one event and is done once the output is there
        Files.move(made, gameDir.resolve("resourcepacks/dropped.mcpack"), StandardCopyOption.ATOMIC_MOVE);
        Path out = gameDir.resolve("resourcepacks/dropped-converted.zip");
        // waitFor treats an IOException as not yet, so a missing or half-written output zip is
        // retried for up to 10 seconds.
        Packs.waitFor(() -> description(out).equals("Converted Bedrock pack: Dropped"));
    }

    @Test
    void namesMapToJavaLayoutAndUnmappedAssetsAreDropped() throws Exception {
        byte[] px = Packs.png(1, 1, 0);
        // Covers renames (item_axe_iron to iron_axe, bow_standby to bow, stonebrick to
        // stone_bricks), moves (blocks/bed_blue to entity/bed/blue, environment/grass_color to
        // colormap/grass), armor layers, case folding (particles/Flame and glyph_E0), a source
        // already in Java layout, and one ui image fanned out to three paths. ui/panel.png and the
        // capitalised "Textures/" path have no mapping and must produce nothing.
        String[] sources = {
                "textures/items/item_axe_iron.png", "textures/items/wood_door.png", "textures/items/apple_golden.png",
                "textures/items/bed_red.png", "textures/items/bow_standby.png", "textures/items/potion_bottle_empty.png",
                "textures/items/potion_bottle_splash_overlay.png", "textures/blocks/planks_cherry.png",
                "textures/blocks/stonebrick.png", "textures/blocks/log_oak_side.png", "textures/blocks/log_big_oak_top.png",
                "textures/blocks/bed_blue.png", "textures/blocks/ender_chest_front.png", "textures/blocks/trapped_chest_left.png",
                "textures/models/armor/diamond_1.png", "textures/models/armor/golden_armor_2.png", "textures/armor/chain_1_overlay.png",
                "textures/environment/overworld_cubemap/north.png", "textures/environment/grass_color.png",
                "textures/particles/Flame.png", "textures/gui/title.png", "textures/ui/other.png", "font/glyph_E0.png",
                "ui/hotbar_0.png", "ui/panel.png", "Textures/blocks/odd.png", "assets/minecraft/textures/block/custom.png"};
        // Interleaves name and content pairs, the layout Packs.mcpack reads.
        Object[] entries = new Object[sources.length * 2];
        for (int i = 0; i < sources.length; i++) {
            entries[2 * i] = sources[i];
            entries[2 * i + 1] = px;
        }
        Set<String> names = new TreeSet<>(convert(entries).keySet());
        // pack.mcmeta is present in every conversion; removing it leaves only the textures to
        // compare, since this pack has no icon.
        names.remove("pack.mcmeta");
        Set<String> expected = new TreeSet<>();
        for (String n : new String[]{
                "item/iron_axe", "item/wooden_door", "item/golden_apple", "item/red_bed", "item/bow", "item/glass_bottle",
                "item/potion_overlay", "block/cherry_planks", "block/stone_bricks", "block/oak_log", "block/big_oak_log_top",
                "entity/bed/blue", "entity/chest/ender", "entity/chest/trapped_left", "models/armor/diamond_layer_1",
                "models/armor/gold_layer_2", "models/armor/chainmail_layer_1_overlay", "gui/title/background/panorama_4",
                "colormap/grass", "particle/flame", "gui/title/minecraft", "ui/other", "font/unicode_page_e0",
                "gui/sprites/hotbar/hotbar", "gui/sprites/hotbar", "gui/hotbar", "block/custom"}) {
            expected.add(T + n + ".png");
        }
        // Exact set equality makes any extra output fail, including an image written for a source
        // that should have been dropped.
        assertEquals(expected, names);
    }

    @Test
    void tgaReaderHandlesBothDepthsAndRowOrdersAndRejectsOthers() throws Exception {
        byte[] rle = Packs.tga(1, 1, 24, false, "", 0);
        // Byte 2 of a TGA header is the image type; 10 marks run-length encoded true color in
        // place of the uncompressed 2, and such a file gives no output.
        rle[2] = 10;
        Map<String, byte[]> zip = convert(
                "textures/blocks/t24.tga", Packs.tga(2, 2, 24, false, "id", 0x0000aa, 0x0000bb, 0x0000cc, 0x0000dd),
                "textures/blocks/t32.tga", Packs.tga(2, 1, 32, true, "", 0x80112233, 0xff445566),
                "textures/blocks/rle.tga", rle,
                "textures/blocks/cut.tga", Packs.tga(4, 4, 24, true, "", 1, 2));
        BufferedImage t24 = Packs.decode(zip.get(T + "block/t24.png"));
        // A 24-bit source yields an image without an alpha channel.
        assertFalse(t24.getColorModel().hasAlpha());
        assertEquals(0xff0000cc, t24.getRGB(0, 0));
        assertEquals(0xff0000dd, t24.getRGB(1, 0));
        assertEquals(0xff0000aa, t24.getRGB(0, 1));
        BufferedImage t32 = Packs.decode(zip.get(T + "block/t32.png"));
        assertEquals(0x80112233, t32.getRGB(0, 0));
        assertEquals(0xff445566, t32.getRGB(1, 0));
        assertNull(zip.get(T + "block/rle.png"));
        assertNull(zip.get(T + "block/cut.png"));
    }

    @Test
    void firstSourceMappedToAPathWins() throws Exception {
        byte[] first = Packs.png(1, 1, 0xff0000);
        Map<String, byte[]> zip = convert(
                "textures/items/wood_sword.png", first,
                "textures/items/sword_wood.png", Packs.png(1, 1, 0x00ff00));
        assertArrayEquals(first, zip.get(T + "item/wooden_sword.png"));
    }

    @Test
    void plainPotionBottlesAndChestEntityTexturesBeatWhatElseMapsOntoThem() throws Exception {
        byte[] drinkable = Packs.png(1, 1, 0x0000ff);
        byte[] splashHeal = Packs.png(1, 1, 0x00ff00);
        byte[] lingering = Packs.png(1, 1, 0xffff00);
        byte[] chest = Packs.png(4, 4, 0x0000ff);
        // Each losing source comes before the one that wins, so these results show a precedence
        // that overrides the earlier-source rule. The drinkable bottle beats potion_bottle_heal
        // for item/potion, the plain lingering bottle beats the lingering heal TGA, and the entity
        // chest beats the block chest_front. splash_heal has no plain rival and fills
        // splash_potion.
        Map<String, byte[]> zip = convert(
                "textures/blocks/chest_front.png", Packs.png(1, 1, 0xff0000),
                "textures/entity/chest/normal.png", chest,
                "textures/items/potion_bottle_heal.png", Packs.png(1, 1, 0xff0000),
                "textures/items/potion_bottle_drinkable.png", drinkable,
                "textures/items/potion_bottle_splash_heal.png", splashHeal,
                "textures/items/potion_bottle_lingering_heal.tga", Packs.tga(1, 1, 24, true, "", 0xff0000),
                "textures/items/potion_bottle_lingering.png", lingering);
        assertArrayEquals(drinkable, zip.get(T + "item/potion.png"));
        assertArrayEquals(splashHeal, zip.get(T + "item/splash_potion.png"));
        assertArrayEquals(lingering, zip.get(T + "item/lingering_potion.png"));
        assertArrayEquals(chest, zip.get(T + "entity/chest/normal.png"));
    }
}
