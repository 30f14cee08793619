/*
 * Finds where a new class branch goes among the root branches of a finished skill tree, given the
 * tree's nodes and connections as JSON. parse turns the settings JSON into Settings and Form
 * records, and chooseForm picks the form whose root_radius is nearest the tree's mean root radius.
 * One of two modes then builds a Placement. respace turns the existing branches onto evenly spaced
 * slots and pushes them outwards step by step until the spacing is met. gap leaves existing nodes
 * where they are and searches the angular gaps between roots, raising the root radius until the
 * new branch fits.
 */
package com.selberio.blightcaller.compat.skilltree;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Where a new class branch goes into the circle of root branches of a
 * finished skill tree.
 */
final class ClassBranchLayout {

    /**
     * Only static members and nested types are used, so no instance is created.
     */
    private ClassBranchLayout() {}

    /** Parsed layout settings. */
    record Settings(double minNode, double minLine,
                    int maxShift, int shiftStep,
                    double radiusTolerance, double angleTolerance,
                    int gapMaxRootRadius, int gapStep,
                    List<Form> forms) {}

    /** One branch layout, node offsets (outwards, sideways) relative to the root circle. */
    record Form(String name, double rootRadius, String after, String before,
                Map<String, double[]> nodes, List<String[]> normal, List<String[]> exclusive) {}

    /**
     * Result of a layout run, positions keyed by node id, plus a long and a
     * short text describing the placement.
     */
    record Placement(Map<String, int[]> ours, Map<String, int[]> moved,
                     String description, String summary) {}

    /** No sensible place, the message gives the reason. */
    static final class NoPlace extends Exception {
        /**
         * The message becomes the reason text reported to the caller of respace or gap.
         */
        NoPlace(String reason) { super(reason); }
    }

    /**
     * The objects "respace" and "gap", the array "forms" and the two top-level distances are read
     * without checks, so each must be present.
     */
    static Settings parse(JsonObject root) {
        JsonObject shift = root.getAsJsonObject("respace");
        JsonObject gap = root.getAsJsonObject("gap");
        List<Form> forms = new ArrayList<>();
        for (JsonElement el : root.getAsJsonArray("forms")) {
            JsonObject f = el.getAsJsonObject();
            // A LinkedHashMap keeps the file order of the node names, and place() keeps that order
            // in its result.
            Map<String, double[]> nodes = new LinkedHashMap<>();
            for (var entry : f.getAsJsonObject("nodes").entrySet()) {
                JsonArray off = entry.getValue().getAsJsonArray();
                // Each node value is an [outwards, sideways] pair. Extra elements are ignored, and
                // fewer than two fail on the index.
                nodes.put(entry.getKey(), new double[] { off.get(0).getAsDouble(), off.get(1).getAsDouble() });
            }
            // Every form must name one node "root", even though the offsets alone decide the
            // positions.
            if (!nodes.containsKey("root")) {
                throw new IllegalArgumentException("form " + f.get("name").getAsString() + " has no node 'root'");
            }
            // "links" and "place" are optional. Without "place", after and before stay null and
            // insertIndex falls back to the end slot.
            JsonObject links = f.getAsJsonObject("links");
            JsonObject place = f.getAsJsonObject("place");
            forms.add(new Form(
                    f.get("name").getAsString(),
                    f.get("root_radius").getAsDouble(),
                    place != null && place.has("after") ? place.get("after").getAsString() : null,
                    place != null && place.has("before") ? place.get("before").getAsString() : null,
                    nodes,
                    pairs(links == null ? null : links.getAsJsonArray("normal"), nodes),
                    pairs(links == null ? null : links.getAsJsonArray("exclusive"), nodes)));
        }
        // An empty list is rejected here, so chooseForm's forms.get(0) has an entry for any
        // Settings built by this method.
        if (forms.isEmpty()) throw new IllegalArgumentException("no forms");
        // The two step sizes are raised to at least 1, so the outward loops in respace and gap
        // always advance.
        return new Settings(
                root.get("min_node_distance").getAsDouble(),
                root.get("min_line_distance").getAsDouble(),
                shift.get("max_shift").getAsInt(),
                Math.max(1, shift.get("shift_step").getAsInt()),
                shift.get("radius_tolerance").getAsDouble(),
                shift.get("angle_tolerance").getAsDouble(),
                gap.get("max_root_radius").getAsInt(),
                Math.max(1, gap.get("step").getAsInt()),
                forms);
    }

    /**
     * Turns [a, b] arrays into name pairs. Because both names are checked against the form's
     * nodes, ourLines can look up both ends. A missing array yields an empty list.
     */
    private static List<String[]> pairs(JsonArray array, Map<String, double[]> nodes) {
        List<String[]> out = new ArrayList<>();
        if (array == null) return out;
        for (JsonElement el : array) {
            JsonArray pair = el.getAsJsonArray();
            String a = pair.get(0).getAsString(), b = pair.get(1).getAsString();
            if (!nodes.containsKey(a) || !nodes.containsKey(b)) {
                throw new IllegalArgumentException("link to an unknown node: " + a + " - " + b);
            }
            out.add(new String[] { a, b });
        }
        return out;
    }

    /** The branch layout that is closest to the radius of a finished tree. */
    static Form chooseForm(Settings settings, JsonObject skills) {
        // Measures the mean root radius of the tree and delegates to the list overload.
        return chooseForm(settings.forms(), rootRadius(skills));
    }

    /** The branch layout closest to a given radius. */
    static Form chooseForm(List<Form> forms, double radius) {
        // The comparison is strict, so a tie keeps the form listed earlier. With forms at 300 and
        // 500 and radius 400, the first listed wins.
        Form best = forms.get(0);
        for (Form form : forms) {
            if (Math.abs(form.rootRadius() - radius) < Math.abs(best.rootRadius() - radius)) best = form;
        }
        return best;
    }

    /** Average distance of the roots to the centre. */
    static double rootRadius(JsonObject skills) {
        // The distances are measured from the origin (0, 0), which is taken as the centre. With no
        // roots the radius is 0, which favours the form with the smallest root_radius.
        return nodes(skills).stream().filter(Node::root)
                .mapToDouble(r -> Math.hypot(r.x, r.y)).average().orElse(0);
    }

    /**
     * How many pixels the radius may grow at most before the layout flips to
     * another form.
     */
    static int shiftKeepingForm(List<Form> forms, double radius) {
        // Grows the radius one pixel at a time until chooseForm returns another Form object,
        // stopping at 10000. With forms 300 then 500 and radius 380, 400 still ties toward 300 and
        // 401 flips, so the result is 20.
        Form form = chooseForm(forms, radius);
        int shift = 0;
        while (shift < 10000 && chooseForm(forms, radius + shift + 1) == form) shift++;
        return shift;
    }

    // ------------------------------------------------------------------
    // Mode respace: grow the circle, place the new branch into the gap
    // ------------------------------------------------------------------

    /**
     * Places the new branch evenly into the existing circle of roots, turning
     * the existing branches onto their new slots and moving them outwards
     * until there is room.
     */
    static Placement respace(JsonObject skills, JsonObject connections, Settings settings,
                             Form form) throws NoPlace {
        // Without a cap only settings.maxShift() limits the outward movement.
        return respace(skills, connections, settings, form, Integer.MAX_VALUE);
    }

    static Placement respace(JsonObject skills, JsonObject connections, Settings settings,
                             Form form, int shiftCap) throws NoPlace {
        List<Node> nodes = nodes(skills);
        // The roots are copied into a mutable list so they can be sorted by angle.
        List<Node> roots = new ArrayList<>(nodes.stream().filter(Node::root).toList());
        // The spacing checks below need at least two roots to measure an angle between them.
        if (roots.size() < 2) throw new NoPlace("fewer than two roots");
        roots.sort(Comparator.comparingDouble(ClassBranchLayout::angle));

        // The root that deviates most from the mean radius decides the check. Radii 400, 400 and
        // 412 give a mean of 404 and a deviation of 8, which fails a tolerance of 5.
        double radius = roots.stream().mapToDouble(r -> Math.hypot(r.x, r.y)).average().orElseThrow();
        Node off = roots.stream().max(Comparator.comparingDouble(
                        r -> Math.abs(Math.hypot(r.x, r.y) - radius))).orElseThrow();
        if (Math.abs(Math.hypot(off.x, off.y) - radius) > settings.radiusTolerance()) {
            throw new NoPlace("root " + off.definition + " is not on the circle (radius "
                    + fmt(Math.hypot(off.x, off.y)) + ", the others about " + fmt(radius) + ")");
        }
        // Each consecutive gap, including the wrap from the last root to the first, must be close
        // to 360/n. For roots at 0, 90, 180 and 270, the wrap gives norm360(0 - 270) = 90.
        double step = 360.0 / roots.size();
        for (int i = 0; i < roots.size(); i++) {
            double gap = norm360(angle(roots.get((i + 1) % roots.size())) - angle(roots.get(i)));
            if (Math.abs(gap - step) > settings.angleTolerance()) {
                throw new NoPlace("angle between " + roots.get(i).definition + " and "
                        + roots.get((i + 1) % roots.size()).definition + " is " + fmt(gap) + " instead of " + fmt(step) + " deg");
            }
        }

        // Branches are the connected groups; each must hold exactly one root.
        Map<String, Integer> branchOf = branches(skills, connections);
        // Groups the nodes by component, so the check below sees each component exactly once.
        Map<Integer, List<Node>> members = new HashMap<>();
        for (Node n : nodes) members.computeIfAbsent(branchOf.get(n.id), k -> new ArrayList<>()).add(n);
        Map<String, List<Node>> branchOfRoot = new HashMap<>();
        for (List<Node> branch : members.values()) {
            List<Node> bRoots = branch.stream().filter(Node::root).toList();
            if (bRoots.size() != 1) {
                throw new NoPlace(bRoots.isEmpty()
                        ? "nodes without a root (" + branch.get(0).id + ")"
                        : "two roots in one branch (" + bRoots.get(0).definition + ", " + bRoots.get(1).definition + ")");
            }
            // Since each component passed the check, every node is now reachable from exactly one
            // root id.
            branchOfRoot.put(bRoots.get(0).id, branch);
        }
        List<String[]> foreignPairs = linePairs(skills, connections);

        // insertAt is a slot index in the sorted root order. The new branch takes that slot and
        // the later roots move up by one.
        int insertAt = insertIndex(roots, form);
        int total = roots.size() + 1;
        double newStep = 2 * Math.PI / total;
        // The existing branches keep their order and skip the new slot; the
        // offset is the mean rotation that takes them onto their new slots.
        int[] index = new int[roots.size()];
        double sin = 0, cos = 0;
        for (int i = 0; i < roots.size(); i++) {
            index[i] = i < insertAt ? i : i + 1;
            double d = Math.toRadians(angle(roots.get(i))) - index[i] * newStep;
            sin += Math.sin(d);
            cos += Math.cos(d);
        }
        double offset = Math.atan2(sin, cos);
        double ourAngle = offset + insertAt * newStep;

        // A negative cap counts as 0. The smaller of the cap and max_shift bounds the search.
        int maxShift = Math.min(settings.maxShift(), Math.max(0, shiftCap));
        // Each attempt rebuilds every position from the original coordinates, so the shifts never
        // add up across attempts.
        for (int shift = 0; shift <= maxShift; shift += settings.shiftStep()) {
            List<double[][]> pointGroups = new ArrayList<>();
            List<List<double[]>> lineGroups = new ArrayList<>();
            Map<String, double[]> moved = new HashMap<>();
            // Each branch is turned onto its new slot and moved outwards by shift.
            for (int i = 0; i < roots.size(); i++) {
                Node root = roots.get(i);
                double fromAngle = Math.toRadians(angle(root));
                double toAngle = offset + index[i] * newStep;
                double rotation = toAngle - fromAngle;
                // The rotation is about the origin. The move then runs along the new slot
                // direction, so a root on the circle ends up at radius plus shift.
                double moveX = shift * Math.cos(toAngle), moveY = shift * Math.sin(toAngle);
                List<Node> branch = branchOfRoot.get(root.id);
                double[][] points = new double[branch.size()][];
                for (int k = 0; k < branch.size(); k++) {
                    Node n = branch.get(k);
                    points[k] = new double[] {
                            n.x * Math.cos(rotation) - n.y * Math.sin(rotation) + moveX,
                            n.x * Math.sin(rotation) + n.y * Math.cos(rotation) + moveY };
                    moved.put(n.id, points[k]);
                }
                pointGroups.add(points);
            }
            // Lines belong to the branch of their start.
            for (int i = 0; i < roots.size(); i++) lineGroups.add(new ArrayList<>());
            Map<String, Integer> rootOf = new HashMap<>();
            for (int i = 0; i < roots.size(); i++) {
                for (Node n : branchOfRoot.get(roots.get(i).id)) rootOf.put(n.id, i);
            }
            // A line is counted with the branch of its first end only. minBetween then compares it
            // against the points of every other group.
            for (String[] pair : foreignPairs) {
                double[] a = moved.get(pair[0]), b = moved.get(pair[1]);
                Integer i = rootOf.get(pair[0]);
                if (a != null && b != null && i != null) lineGroups.get(i).add(new double[] { a[0], a[1], b[0], b[1] });
            }
            // The new branch sits on the same enlarged circle as the shifted roots, at its own
            // slot angle.
            Map<String, int[]> ours = place(form, ourAngle, radius + shift);
            pointGroups.add(toPoints(ours));
            lineGroups.add(ourLines(form, ours));
            double[] distances = minBetween(pointGroups, lineGroups, settings);
            boolean room = distances[0] >= settings.minNode() && distances[1] >= settings.minLine();
            // With a capped shift the last allowed step is taken even without room.
            boolean lastCapped = maxShift < settings.maxShift() && shift + settings.shiftStep() > maxShift;
            if (room || lastCapped) {
                Map<String, int[]> movedInt = new HashMap<>();
                // The moved positions are rounded only for the result, while the distance checks
                // used the unrounded values.
                moved.forEach((id, p) -> movedInt.put(id, new int[] { (int) Math.round(p[0]), (int) Math.round(p[1]) }));
                // The roots on either side of the new slot.
                String before = roots.get((insertAt - 1 + roots.size()) % roots.size()).definition;
                String after = roots.get(insertAt % roots.size()).definition;
                String desc = String.format(
                        "layout respace (form %s): %d branches every %s deg, moved out %d px%s, between %s and %s, closest branches %s px",
                        form.name(), total, fmt(360.0 / total), shift,
                        room ? "" : " (capped, the next class mod spreads the circle)",
                        before, after, fmt(distances[0]));
                String summary = String.format(
                        "%d branches every %s deg, between %s and %s",
                        total, fmt(360.0 / total), before, after);
                return new Placement(ours, movedInt, desc, summary);
            }
        }
        // Reached only when no shift up to maxShift gave room and no cap forced the last step.
        throw new NoPlace("not enough room up to max_shift " + maxShift + " px");
    }

    /** Slot of the new branch: after the root named after, else before the before-root, else at the end. */
    private static int insertIndex(List<Node> roots, Form form) {
        // A form with no after or before name matches no root, because equals(null) is false.
        int after = -1, before = -1;
        for (int i = 0; i < roots.size(); i++) {
            if (roots.get(i).definition.equals(form.after())) after = i;
            if (roots.get(i).definition.equals(form.before())) before = i;
        }
        // "after" wins when "before" is missing or is its direct neighbour.
        if (after >= 0 && (before < 0 || (after + 1) % roots.size() == before)) return after + 1;
        if (before >= 0) return before;
        if (after >= 0) return after + 1;
        return roots.size();
    }

    // ------------------------------------------------------------------
    // Mode gap: read a gap, step outwards until it is free enough
    // ------------------------------------------------------------------

    static Placement gap(JsonObject skills, JsonObject connections, Settings settings,
                         Form form) throws NoPlace {
        List<Node> nodes = nodes(skills);
        List<Node> roots = new ArrayList<>(nodes.stream().filter(Node::root).toList());
        if (roots.size() < 2) throw new NoPlace("fewer than two roots");
        roots.sort(Comparator.comparingDouble(ClassBranchLayout::angle));
        // The search starts at the innermost root radius. If that is already past
        // gap_max_root_radius, no radius is tried.
        double minRadius = roots.stream().mapToDouble(r -> Math.hypot(r.x, r.y)).min().orElseThrow();
        List<double[]> lines = lines(skills, connections);

        int insertAt = insertIndex(roots, form);
        List<double[]> gaps = new ArrayList<>();
        for (int i = 0; i < roots.size(); i++) {
            double a = angle(roots.get(i));
            double width = norm360(angle(roots.get((i + 1) % roots.size())) - a);
            // Each entry holds the mid angle in radians, the width in degrees, a preferred flag
            // and the index of its first root. Gap i runs from root i to root i + 1, and it is
            // preferred when its upper root sits at the slot insertIndex chose, as in respace.
            gaps.add(new double[] { Math.toRadians(a + width / 2), width,
                    ((i + 1) % roots.size()) == (insertAt % roots.size()) ? 1 : 0, i });
        }
        // Preferred gap first, then the widest.
        gaps.sort((g1, g2) -> g1[2] != g2[2] ? Double.compare(g2[2], g1[2]) : Double.compare(g2[1], g1[1]));

        for (double[] g : gaps) {
            // The radius is raised in steps of gap_step up to gap_max_root_radius. The first
            // radius that fits returns.
            for (int r0 = (int) Math.round(minRadius); r0 <= settings.gapMaxRootRadius(); r0 += settings.gapStep()) {
                Map<String, int[]> ours = place(form, g[0], r0);
                double dn = Double.MAX_VALUE, dl = Double.MAX_VALUE;
                // Only the new nodes are measured, each against every existing node and every
                // existing segment, with no bounding-box skip.
                for (int[] p : ours.values()) {
                    for (Node n : nodes) dn = Math.min(dn, Math.hypot(p[0] - n.x, p[1] - n.y));
                    for (double[] l : lines) dl = Math.min(dl, segment(p[0], p[1], l));
                }
                if (dn >= settings.minNode() && dl >= settings.minLine()) {
                    int i = (int) g[3];
                    // The existing nodes do not move in this mode, so the moved map is empty.
                    return new Placement(ours, Map.of(), String.format(
                            "layout gap (form %s): between %s and %s, root radius %d, closest foreign node %s px",
                            form.name(), roots.get(i).definition, roots.get((i + 1) % roots.size()).definition,
                            r0, fmt(dn)), String.format(
                            "%d branches, root radius %d, between %s and %s",
                            roots.size() + 1, r0, roots.get(i).definition, roots.get((i + 1) % roots.size()).definition));
                }
            }
        }
        // Reached when every gap failed at every radius up to the limit.
        throw new NoPlace("no gap with room up to root radius " + settings.gapMaxRootRadius());
    }

    // ------------------------------------------------------------------
    // Geometry helpers
    // ------------------------------------------------------------------

    /** Our nodes mapped onto the given gap (the root sits at the angle). */
    private static Map<String, int[]> place(Form form, double angle, double rootRadius) {
        Map<String, int[]> out = new LinkedHashMap<>();
        // The angle is in radians. The outward offset runs along (c, s) and the sideways offset
        // along (-s, c). At angle 0 with root radius 400, the offset [50, 20] lands at (450, 20);
        // at 90 deg it lands at (-20, 450).
        double c = Math.cos(angle), s = Math.sin(angle);
        for (var e : form.nodes().entrySet()) {
            double r = rootRadius + e.getValue()[0], side = e.getValue()[1];
            out.put(e.getKey(), new int[] { (int) Math.round(r * c - side * s), (int) Math.round(r * s + side * c) });
        }
        return out;
    }

    /**
     * Converts the rounded positions back to doubles in the map's order, as one more point group
     * for minBetween.
     */
    private static double[][] toPoints(Map<String, int[]> ours) {
        double[][] points = new double[ours.size()][];
        int i = 0;
        for (int[] p : ours.values()) points[i++] = new double[] { p[0], p[1] };
        return points;
    }

    /**
     * Normal and exclusive links both become segments [x1, y1, x2, y2]. pairs() ensured that both
     * ends exist in the map.
     */
    private static List<double[]> ourLines(Form form, Map<String, int[]> ours) {
        List<double[]> out = new ArrayList<>();
        for (List<String[]> pairs : List.of(form.normal(), form.exclusive())) {
            for (String[] pair : pairs) {
                int[] a = ours.get(pair[0]), b = ours.get(pair[1]);
                out.add(new double[] { a[0], a[1], b[0], b[1] });
            }
        }
        return out;
    }

    /**
     * Smallest node-node and node-line distance between different groups
     * (one group per branch). Pairs of groups whose bounding boxes are
     * further apart than the reach are skipped.
     */
    private static double[] minBetween(List<double[][]> pointGroups,
                                       List<List<double[]>> lineGroups, Settings settings) {
        // Distances are only measured between groups, never within one.
        int n = pointGroups.size();
        double[][] box = new double[n][]; // minx, miny, maxx, maxy
        for (int i = 0; i < n; i++) {
            double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
            for (double[] p : pointGroups.get(i)) {
                minX = Math.min(minX, p[0]); minY = Math.min(minY, p[1]);
                maxX = Math.max(maxX, p[0]); maxY = Math.max(maxY, p[1]);
            }
            box[i] = new double[] { minX, minY, maxX, maxY };
        }
        // Groups whose boxes are more than three times the larger minimum apart on x or y are
        // skipped. If every pair is skipped, both results stay at Double.MAX_VALUE and count as
        // room.
        double reach = Math.max(settings.minNode(), settings.minLine()) * 3;
        double dn = Double.MAX_VALUE, dl = Double.MAX_VALUE;
        for (int i = 0; i < n; i++) for (int j = i + 1; j < n; j++) {
            if (box[i][0] - reach > box[j][2] || box[j][0] - reach > box[i][2]
                    || box[i][1] - reach > box[j][3] || box[j][1] - reach > box[i][3]) continue;
            // Points of i are compared with the points and lines of j, and then the points of j
            // with the lines of i. Line-to-line distance is not measured.
            for (double[] a : pointGroups.get(i)) {
                for (double[] b : pointGroups.get(j)) dn = Math.min(dn, Math.hypot(a[0] - b[0], a[1] - b[1]));
                for (double[] l : lineGroups.get(j)) dl = Math.min(dl, segment(a[0], a[1], l));
            }
            for (double[] b : pointGroups.get(j))
                for (double[] l : lineGroups.get(i)) dl = Math.min(dl, segment(b[0], b[1], l));
        }
        return new double[] { dn, dl };
    }

    // ------------------------------------------------------------------
    // Data helpers
    // ------------------------------------------------------------------

    private static List<Node> nodes(JsonObject skills) {
        // Every skills entry needs x and y. definition defaults to "?" and root defaults to false.
        List<Node> out = new ArrayList<>();
        for (var e : skills.entrySet()) {
            JsonObject o = e.getValue().getAsJsonObject();
            out.add(new Node(e.getKey(),
                    o.has("definition") ? o.get("definition").getAsString() : "?",
                    o.get("x").getAsDouble(), o.get("y").getAsDouble(),
                    o.has("root") && o.get("root").getAsBoolean()));
        }
        return out;
    }

    /** All ends of connections, normal and exclusive both count as lines in the picture. */
    private static List<String[]> linePairs(JsonObject skills, JsonObject connections) {
        // Reads connections.normal and connections.exclusive, each with optional bidirectional and
        // unidirectional arrays. Direction is ignored, and pairs naming an id missing from skills
        // are dropped.
        List<String[]> out = new ArrayList<>();
        for (String group : new String[] { "normal", "exclusive" }) {
            if (!connections.has(group) || !connections.get(group).isJsonObject()) continue;
            JsonObject g = connections.getAsJsonObject(group);
            for (String kind : new String[] { "bidirectional", "unidirectional" }) {
                if (!g.has(kind)) continue;
                for (JsonElement e : g.getAsJsonArray(kind)) {
                    JsonArray pair = e.getAsJsonArray();
                    String a = pair.get(0).getAsString(), b = pair.get(1).getAsString();
                    if (skills.has(a) && skills.has(b)) out.add(new String[] { a, b });
                }
            }
        }
        return out;
    }

    /**
     * Gives the segments in the same [x1, y1, x2, y2] layout that segment() reads.
     */
    private static List<double[]> lines(JsonObject skills, JsonObject connections) {
        List<double[]> out = new ArrayList<>();
        for (String[] pair : linePairs(skills, connections)) {
            JsonObject a = skills.getAsJsonObject(pair[0]), b = skills.getAsJsonObject(pair[1]);
            out.add(new double[] { a.get("x").getAsDouble(), a.get("y").getAsDouble(),
                    b.get("x").getAsDouble(), b.get("y").getAsDouble() });
        }
        return out;
    }

    /** Union-find over all connections, branches are the connected groups. */
    private static Map<String, Integer> branches(JsonObject skills, JsonObject connections) {
        Map<String, String> parent = new HashMap<>();
        // Each id starts as its own parent. Because every pair from linePairs names known ids,
        // find() never meets an unknown key.
        for (String id : skills.keySet()) parent.put(id, id);
        for (String[] pair : linePairs(skills, connections)) {
            String a = find(parent, pair[0]), b = find(parent, pair[1]);
            if (!a.equals(b)) parent.put(a, b);
        }
        Map<String, Integer> number = new HashMap<>();
        Map<String, Integer> out = new HashMap<>();
        for (String id : skills.keySet()) {
            // computeIfAbsent reads number.size() before the new key is inserted, so the
            // components are numbered 0, 1, 2 and so on in the iteration order of skills.
            out.put(id, number.computeIfAbsent(find(parent, id), k -> number.size()));
        }
        return out;
    }

    /**
     * The first pass walks up to the root. The second pass points every node on the path straight
     * at it, so later lookups are shorter.
     */
    private static String find(Map<String, String> parent, String id) {
        String root = id;
        while (!parent.get(root).equals(root)) root = parent.get(root);
        while (!parent.get(id).equals(root)) { String next = parent.get(id); parent.put(id, root); id = next; }
        return root;
    }

    /**
     * Gives the angle from the positive x axis in degrees within [0, 360). The point (0, -10)
     * gives atan2 = -90, which becomes 270.
     */
    private static double angle(Node n) {
        return norm360(Math.toDegrees(Math.atan2(n.y, n.x)));
    }

    /**
     * Java's % keeps the sign of the dividend, so -30 % 360 is -30 and 360 is added to give 330.
     */
    private static double norm360(double deg) {
        double d = deg % 360;
        return d < 0 ? d + 360 : d;
    }

    /**
     * t is the projection of the point onto the segment, clamped to [0, 1] so the nearest point
     * stays on it. For the segment (0,0)-(10,0) and the point (15, 3), t clamps to 1 and the
     * distance is hypot(5, 3) ≈ 5.83. A zero-length segment measures to its start.
     */
    private static double segment(double px, double py, double[] l) {
        double dx = l[2] - l[0], dy = l[3] - l[1], len = dx * dx + dy * dy;
        double t = len == 0 ? 0 : Math.max(0, Math.min(1, ((px - l[0]) * dx + (py - l[1]) * dy) / len));
        return Math.hypot(px - l[0] - t * dx, py - l[1] - t * dy);
    }

    /** Formats a number with "." as decimal separator regardless of the locale. */
    private static String fmt(double value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * id is the key in the skills object. definition is the label used in messages and matched by
     * insertIndex.
     */
    private record Node(String id, String definition, double x, double y, boolean root) {}
}
