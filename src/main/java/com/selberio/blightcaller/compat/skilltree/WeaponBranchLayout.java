/*
 * Reads a JSON layout config into Settings and then picks grid positions for three new cells,
 * keyed root, mod_1 and mod_2, inside an existing tree of nodes laid out on a honeycomb grid.
 * place infers the grid steps from the node coordinates and anchors the lattice on one node. It
 * turns the connection lists into an undirected adjacency and measures each configured reference
 * group (a root with its linked modifiers) for a mean outward direction and a target point. It
 * then tries lattice cells with each pair of their adjacent cells, drops triples that point too
 * far off that direction or crowd existing or reserved positions, and keeps the triple nearest the
 * target.
 */
package com.selberio.blightcaller.compat.skilltree;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Places the three-cell weapon branch group beside reference groups of the Stormcaller tab. The
 * reference groups to measure against are settings, so the layout does not call Stormcaller skills
 * by a name.
 */
public final class WeaponBranchLayout {

    private WeaponBranchLayout() {}

    /**
     * near holds definition names of reference groups, nodes maps node keys to strings, and normal
     * and exclusive are key pairs already checked against nodes.
     */
    public record Settings(List<String> near, boolean nearPeer, boolean alignRows,
                           double maxAngle, double freeFactor, Map<String, String> nodes,
                           List<String[]> normal, List<String[]> exclusive, JsonObject definitions) {}

    public record Placement(Map<String, int[]> positions, String description) {}

    /** One reference group: a root and the positions of its connected modifiers. */
    public record Group(double[] root, List<double[]> mods) {}

    private record Node(String id, String definition, double x, double y) {}

    /**
     * The place object with near, max_angle and free_factor is required; near_peer and align_rows
     * default to false, and nodes, links and definitions may be absent.
     */
    public static Settings parse(JsonObject config) {
        JsonObject place = config.getAsJsonObject("place");
        List<String> near = new ArrayList<>();
        for (JsonElement e : place.getAsJsonArray("near")) near.add(e.getAsString());
        Map<String, String> nodes = new LinkedHashMap<>();
        if (config.has("nodes"))
            for (var e : config.getAsJsonObject("nodes").entrySet())
                nodes.put(e.getKey(), e.getValue().getAsString());
        // A missing links object gives an empty one, whose getAsJsonArray yields null, which pairs
        // reads as no links.
        JsonObject links = config.has("links") ? config.getAsJsonObject("links")
                : new JsonObject();
        return new Settings(
                near,
                place.has("near_peer") && place.get("near_peer").getAsBoolean(),
                place.has("align_rows") && place.get("align_rows").getAsBoolean(),
                place.get("max_angle").getAsDouble(),
                place.get("free_factor").getAsDouble(),
                nodes,
                pairs(links.getAsJsonArray("normal"), nodes),
                pairs(links.getAsJsonArray("exclusive"), nodes),
                config.has("definitions") ? config.getAsJsonObject("definitions") : new JsonObject());
    }

    /** Parses the file of the branch this mod owns itself, and rules out missing nodes. */
    public static Settings parseOwn(JsonObject config) {
        Settings s = parse(config);
        // These are exactly the three keys that place fills, so every placed position has a node
        // to go with it.
        for (String key : List.of("root", "mod_1", "mod_2"))
            if (!s.nodes().containsKey(key))
                throw new IllegalArgumentException("weapon_branch.json: node '" + key + "' missing");
        return s;
    }

    /** Reads the links as pairs of node keys and rules out keys that are not among the nodes. */
    private static List<String[]> pairs(@Nullable JsonArray links, Map<String, String> nodes) {
        List<String[]> out = new ArrayList<>();
        if (links == null) return out;
        for (JsonElement e : links) {
            JsonArray l = e.getAsJsonArray();
            // Each link must be an array whose first two elements are strings; further elements
            // are ignored.
            String a = l.get(0).getAsString(), b = l.get(1).getAsString();
            if (!nodes.containsKey(a) || !nodes.containsKey(b))
                throw new IllegalArgumentException(
                        "weapon_branch.json: link to an unknown node: " + a + " - " + b);
            out.add(new String[]{a, b});
        }
        return out;
    }

    /** Places the group with no reserved positions and no peer group. */
    public static Placement place(JsonObject targetNodes, JsonObject targetConnections,
                                  Settings s) throws ClassBranchLayout.NoPlace {
        return place(targetNodes, targetConnections, s, List.of(), null);
    }

    /**
     * Places the group. {@code reserved} are further positions the group must keep its distance
     * from; {@code peer} is an extra reference group, used when {@code near_peer} is set.
     */
    public static Placement place(JsonObject targetNodes, JsonObject targetConnections, Settings s,
                                  List<double[]> reserved, @Nullable Group peer)
            throws ClassBranchLayout.NoPlace {

        List<Node> allNodes = new ArrayList<>();
        Map<String, Node> byKey = new HashMap<>();
        for (var e : targetNodes.entrySet()) {
            JsonObject o = e.getValue().getAsJsonObject();
            // Nodes without a definition still block cells, and they still count towards the grid
            // measurement.
            Node n = new Node(e.getKey(), o.has("definition") ? o.get("definition").getAsString() : "?",
                    o.get("x").getAsDouble(), o.get("y").getAsDouble());
            allNodes.add(n);
            byKey.put(n.id, n);
        }
        if (allNodes.size() < 6)
            throw new ClassBranchLayout.NoPlace("weapon tab has fewer than 6 nodes");

        // dy is the row step, and dx is half the column step: two cells in one row lie 2*dx apart.
        // A result of 0 means no grid could be measured.
        double dy = rowStep(allNodes);
        double dx = halfStep(allNodes, dy);
        if (dy <= 0 || dx <= 0) throw new ClassBranchLayout.NoPlace("no honeycomb grid found");
        Node base = gridBase(allNodes, dx, dy);

        // Connections: bidirectional and unidirectional alike for the neighbourhood.
        Map<String, List<String>> adj = new HashMap<>();
        // Both link kinds count in both directions; a link listed twice adds its modifier twice,
        // which weighs it double in the group mean.
        for (String group : List.of("normal", "exclusive")) {
            if (!targetConnections.has(group) || !targetConnections.get(group).isJsonObject()) continue;
            for (String kind : List.of("bidirectional", "unidirectional")) {
                var g = targetConnections.getAsJsonObject(group);
                if (!g.has(kind)) continue;
                for (JsonElement e : g.getAsJsonArray(kind)) {
                    JsonArray l = e.getAsJsonArray();
                    adj.computeIfAbsent(l.get(0).getAsString(), k -> new ArrayList<>()).add(l.get(1).getAsString());
                    adj.computeIfAbsent(l.get(1).getAsString(), k -> new ArrayList<>()).add(l.get(0).getAsString());
                }
            }
        }

        List<Group> mainGroups = new ArrayList<>();
        List<String> foundNears = new ArrayList<>();
        for (String definition : s.near()) {
            // Only the first node with the definition and a true root flag counts; definitions
            // that are not found are skipped silently.
            Node root = allNodes.stream()
                    .filter(n -> n.definition.equals(definition)
                            && targetNodes.getAsJsonObject(n.id).has("root")
                            && targetNodes.getAsJsonObject(n.id).get("root").getAsBoolean())
                    .findFirst().orElse(null);
            if (root == null) continue;
            // Neighbour ids that are not in targetNodes are dropped, and a root without neighbours
            // is not a group.
            List<double[]> mods = adj.getOrDefault(root.id, List.of()).stream()
                    .map(byKey::get).filter(m -> m != null)
                    .map(m -> new double[]{m.x, m.y}).toList();
            if (mods.isEmpty()) continue;
            mainGroups.add(new Group(new double[]{root.x, root.y}, mods));
            foundNears.add(definition);
        }
        if (peer != null && s.nearPeer()) {
            mainGroups.add(peer);
            foundNears.add("the Lightning Staff group of Stormcaller");
        }
        if (mainGroups.isEmpty())
            throw new ClassBranchLayout.NoPlace("none of the reference groups " + s.near() + " found");

        // Each group adds the unit vector from its root to the mean of its modifiers, and the
        // point two thirds of the way there. Example: root (0,0) with mods (20,0) and (20,20)
        // gives mean (20,10), unit vector (0.894,0.447) and point (13.3,6.7).
        double ox = 0, oy = 0, tx = 0, ty = 0;
        for (Group g : mainGroups) {
            double mx = g.mods().stream().mapToDouble(m -> m[0]).average().orElseThrow();
            double my = g.mods().stream().mapToDouble(m -> m[1]).average().orElseThrow();
            double len = Math.hypot(mx - g.root()[0], my - g.root()[1]);
            ox += (mx - g.root()[0]) / len;
            oy += (my - g.root()[1]) / len;
            tx += (g.root()[0] + 2 * mx) / 3;
            ty += (g.root()[1] + 2 * my) / 3;
        }
        double ol = Math.hypot(ox, oy);
        ox /= ol; oy /= ol;
        tx /= mainGroups.size();
        ty /= mainGroups.size();

        // Every existing node and every reserved position blocks a cell.
        List<double[]> blocked = new ArrayList<>();
        for (Node n : allNodes) blocked.add(new double[]{n.x, n.y});
        blocked.addAll(reserved);

        // Offsets of the six neighbour cells in (dx, dy) units, in ring order, so consecutive
        // entries are adjacent to each other and form a triangle with the centre.
        int[][] ring = {{2, 0}, {1, 1}, {-1, 1}, {-2, 0}, {-1, -1}, {1, -1}};
        double cosMaxAngle = Math.cos(Math.toRadians(s.maxAngle()));
        // The free distance is a share of the full column step; for example, dx 13 and factor 0.9
        // give 23.4 px.
        double minFree = 2 * dx * s.freeFactor();

        double best = Double.MAX_VALUE;
        double[][] bestP = null;
        double bestFree = 0;
        boolean bestAligned = false;
        // The search reaches the larger node extent in grid units, plus a margin of four, on every
        // side of the base.
        int range = 4 + (int) Math.ceil(Math.max(span(allNodes, true) / dx, span(allNodes, false) / dy));

        for (int i = -range; i <= range; i++)
            for (int j = -range; j <= range; j++) {
                // Lattice points with odd i+j are not cells on this grid, matching the parity rule
                // in gridBase.
                if (((i + j) & 1) != 0) continue;
                double rx = base.x + i * dx, ry = base.y + j * dy;
                for (int k = 0; k < 6; k++) {
                    double ax = rx + ring[k][0] * dx, ay = ry + ring[k][1] * dy;
                    double bx = rx + ring[(k + 1) % 6][0] * dx, by = ry + ring[(k + 1) % 6][1] * dy;
                    // Direction from the root to the midpoint of the two neighbouring cells.
                    double vx = (ax + bx) / 2 - rx, vy = (ay + by) / 2 - ry;
                    // This is the cosine between v and the unit outward direction; a smaller value
                    // means the angle exceeds maxAngle.
                    if ((vx * ox + vy * oy) / Math.hypot(vx, vy) < cosMaxAngle) continue;
                    double free = Double.MAX_VALUE;
                    // free is the shortest distance from any of the three cells to any blocked
                    // point.
                    for (double[] p : blocked) free = Math.min(free, Math.min(Math.hypot(rx - p[0], ry - p[1]),
                            Math.min(Math.hypot(ax - p[0], ay - p[1]), Math.hypot(bx - p[0], by - p[1]))));
                    if (free < minFree) continue;
                    double score = Math.hypot((rx + ax + bx) / 3 - tx, (ry + ay + by) / 3 - ty);
                    boolean aligned = s.alignRows() && aligned(ry, mainGroups, dy);
                    // The 10000 penalty makes aligned triples win unless their distances differ by
                    // more than that.
                    if (s.alignRows() && !aligned) score += 10000;
                    // The tolerance means a tie keeps the candidate found first, which has the
                    // lower i, then j, then k.
                    if (score < best - 1e-6) {
                        best = score; bestFree = free; bestAligned = aligned;
                        // The neighbour whose offset has the smaller cross product with the
                        // outward direction becomes mod_1, so the two modifiers get a consistent
                        // side order.
                        boolean aLeft = cross(ox, oy, ax - rx, ay - ry) < cross(ox, oy, bx - rx, by - ry);
                        bestP = aLeft ? new double[][]{{rx, ry}, {ax, ay}, {bx, by}}
                                : new double[][]{{rx, ry}, {bx, by}, {ax, ay}};
                    }
                }
            }
        if (bestP == null)
            throw new ClassBranchLayout.NoPlace("no free group of three cells pointing like " + foundNears);

        Map<String, int[]> positions = new LinkedHashMap<>();
        String[] keys = {"root", "mod_1", "mod_2"};
        for (int i = 0; i < 3; i++)
            positions.put(keys[i], new int[]{(int) Math.round(bestP[i][0]), (int) Math.round(bestP[i][1])});

        // Locale.ROOT keeps the decimal point fixed; best % 10000 strips the alignment penalty
        // from the reported distance.
        return new Placement(positions, String.format(Locale.ROOT,
                "grid %.1f x %.1f, near %s, fixed node at (%d, %d)%s, %.0f px from them, closest other node %.1f px",
                2 * dx, dy, String.join(", ", foundNears),
                positions.get("root")[0], positions.get("root")[1],
                s.alignRows() ? (bestAligned ? " in their rows" : " (no free place in their rows)") : "",
                best % 10000, bestFree));
    }

    /** Whether y lies an even number of rows away from the root of every group. */
    private static boolean aligned(double y, List<Group> groups, double dy) {
        for (Group g : groups) {
            // k counts pairs of rows; with dy 20, an offset of 80 gives k 2 and passes, while 60
            // gives 1.5 and fails.
            double k = (y - g.root()[1]) / (2 * dy);
            if (Math.abs(k - Math.rint(k)) > 0.01) return false;
        }
        return true;
    }

    private static double cross(double nx, double ny, double ax, double ay) {
        // This is the z component of the 2D cross product; its sign tells on which side of (nx,
        // ny) the vector lies.
        return nx * ay - ny * ax;
    }

    private static double rowStep(List<Node> nodes) {
        // Rows are y values rounded to half a pixel; with fewer than two rows the step is 0.
        List<Double> ys = nodes.stream().map(n -> Math.round(n.y * 2) / 2.0).distinct().sorted().toList();
        return mode(ys.size() < 2 ? List.<Double>of() : diffs(ys));
    }

    private static List<Double> diffs(List<Double> sorted) {
        List<Double> out = new ArrayList<>();
        for (int i = 1; i < sorted.size(); i++) out.add(sorted.get(i) - sorted.get(i - 1));
        return out;
    }

    private static double halfStep(List<Node> nodes, double dy) {
        List<Double> steps = new ArrayList<>();
        for (Node a : nodes) {
            double dx = Double.MAX_VALUE;
            for (Node b : nodes)
                if (Math.abs(Math.abs(a.y - b.y) - dy) < 0.5)
                    dx = Math.min(dx, Math.abs(a.x - b.x));
            // Nodes with no such neighbour, or with one straight above or below, add nothing;
            // rounding to hundredths lets equal steps count together.
            if (dx < Double.MAX_VALUE && dx > 0.5) steps.add(Math.round(dx * 100) / 100.0);
        }
        return mode(steps);
    }

    private static double mode(List<Double> values) {
        Map<Double, Integer> count = new HashMap<>();
        // Values of 0.5 or less are ignored; ties go to the smaller value, and an empty list
        // yields 0.
        for (double v : values) if (v > 0.5) count.merge(v, 1, Integer::sum);
        return count.entrySet().stream()
                .max((a, b) -> a.getValue().equals(b.getValue())
                        ? Double.compare(b.getKey(), a.getKey()) : Integer.compare(a.getValue(), b.getValue()))
                .map(Map.Entry::getKey).orElse(0.0);
    }

    private static Node gridBase(List<Node> nodes, double dx, double dy) {
        Node best = nodes.get(0);
        int bestHits = -1;
        for (Node a : nodes) {
            int hits = 0;
            for (Node b : nodes) {
                // b lies on a's lattice when both offsets are whole within 0.05 and their sum is
                // even.
                double i = (b.x - a.x) / dx, j = (b.y - a.y) / dy;
                if (Math.abs(i - Math.round(i)) < 0.05 && Math.abs(j - Math.round(j)) < 0.05
                        && (Math.round(i) + Math.round(j) & 1) == 0) hits++;
            }
            // The strict comparison keeps the first node among those with the most hits.
            if (hits > bestHits) { bestHits = hits; best = a; }
        }
        return best;
    }

    private static double span(List<Node> nodes, boolean x) {
        // Returns the extent of the nodes along x or y; with no nodes, lo and hi keep their
        // starting values.
        double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
        for (Node n : nodes) {
            double v = x ? n.x : n.y;
            lo = Math.min(lo, v);
            hi = Math.max(hi, v);
        }
        return hi - lo;
    }
}
