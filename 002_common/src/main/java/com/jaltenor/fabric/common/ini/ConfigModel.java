/*
 * Keeps an INI-style configuration as an ordered list of lines per section, plus a lookup map from
 * each key to its line. File text enters one line at a time through set(String), and each line is
 * appended to whichever section was opened last. Programmatic set calls add or replace a keyed
 * line, creating a missing section with blank-line padding. toString writes the sections back in
 * first-seen order, so comments, blank lines and unparsable lines survive a load and save. A
 * commented-out default never displaces a real value, and encryption is tracked per value line.
 */
package com.jaltenor.fabric.common.ini;

import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.encryption.Encryption;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.lang.model.SourceVersion;

import static com.jaltenor.fabric.common.Util.def;
import static com.jaltenor.fabric.common.Util.eq;

class ConfigModel {
    /**
     * Serves both as a blank line and as the fallback for a missing key; its key() and value() are
     * null, and this one instance may appear in many sections' line lists.
     */
    private final Line EMPTY = new Empty();


    /**
     * Insertion order here is the order in which toString writes the sections.
     */
    private final Map<String,Section> sections = new LinkedHashMap<>();
    /**
     * Each keyed line is stored twice, under "section.key" and under "*.key", so the "*" entry
     * holds whichever section last wrote that key.
     */
    private final Map<String,Line> values = new HashMap<>();
    /**
     * Target of set(String); it starts as the nameless section so that lines before the first
     * header have a home.
     */
    private Section activeSection = new Section("");

    ConfigModel()
    {
        sections.put("",activeSection);
    }


    private String fullKey(String section,String key)
    {
        // For example, ("db","port") gives "db.port", and the nameless section gives ".port".
        return section + "." + key;
    }

    String get(String key)
    {
        return get("", key);
    }

    String get(String section,String key) {
        // An absent key and a DefaultValueComment both yield null here; an encrypted Value is
        // decrypted on each call.
        return def(values.get(fullKey(section,key)), EMPTY).value();
    }

    boolean set(String section,String key,String value,boolean comment)  {
        return set(section,key,value,comment,null,null,false);
    }

    /**
     * When a real value already exists, a comment request is either dropped (the encryption flag
     * matches) or becomes a rewrite of that value. Example: stored "pw=abc", called with
     * comment=true and encrypted=true, gives value "abc", then comment=false, then the value is
     * stored locally encrypted.
     */
    boolean set(String section,String key,String value,boolean comment,String line,String sectLine,boolean encrypted)  {
        Line oldValue = values.get(fullKey(section, key));
        if ((oldValue != null) && (oldValue.value() != null)) {
            if (comment) {
                if (encrypted == oldValue.encrypted()) {
                    return false;
                } else {
                    value = oldValue.value();
                    comment = false;
                }
            }
        }
        // An encrypted default is written as an empty comment, so its text never appears in the
        // file.
        if (encrypted)
            value = comment ? "" : Encryption.localEncrypt(value);

        Line l = comment ? new DefaultValueComment(section,key,value):new Value(section,key, value);
        return set(section,l,line,sectLine);
    }

    private boolean set(String section, Line line, String description,String sectDescription) {
        // "*" holds only the cross-section aliases, so writes to it are refused.
        if (eq(section,"*")) {
            return false;
        }
        Section s = sections.get(Util.def(section,""));
        if (s == null) {
            // newSection also makes the new section active, so later parsed lines go into it.
            s = newSection(new Section(section),true,sectDescription);
        }
        return set(s,line,description);
    }

    /**
     * A repeated header returns false without changing activeSection, so the lines after it stay
     * in the section that was active before.
     */
    boolean set(String line) {
        Line l = parseLine(line);
        if (l instanceof Section) {
            if (sections.get(l.key()) != null)
                return false;

            newSection((Section)l,false,null);
            return true;
        }
        return set(activeSection, l, null);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Section sec : sections.values()) {
            // Header first; addLine skips a null toString, which is how the nameless section's
            // header is left out.
            addLine(sec, sb);
            for (Line l : sec.lines) {
                addLine(l, sb);
            }
        }

        return sb.toString();
    }

    private static void addLine(Object l, StringBuilder sb) {
        String s = l.toString();
        if (s != null)
            sb.append(s).append(System.lineSeparator());
    }

    /**
     * Padding is used only for sections created in code; parsed headers pass decorate=false so the
     * file's own layout is kept.
     */
    private Section newSection(Section section,boolean decorate,String description) {
        if (decorate && !activeSection.lines.isEmpty()) {
            activeSection.lines.add(EMPTY);
        }
        activeSection = section;
        sections.put(section.key(), section);
        if (description != null)
            activeSection.lines.add(new Comment(description));
        if (decorate)
            activeSection.lines.add(EMPTY);

        return section;
    }

    /**
     * Returns false when nothing changed. Both map entries are updated before the sameness test.
     * indexOf relies on Line.equals, which compares keys only, so an existing line with this key
     * is replaced in place; otherwise the line is appended, with a blank line and a comment ahead
     * of it when a description is given. Unkeyed lines are always appended.
     */
    private boolean set(Section section, Line line, String description) {
        String key = line.key();
        if (key != null) {
            String fullKey = fullKey(section.key(),key);
            Line old = values.get(fullKey);
            // A commented default never replaces a line that holds a real value.
            if ((old != null) && (old.value() != null) && (line instanceof DefaultValueComment)) {
                return false;
            }
            values.put(fullKey, line);
            values.put(fullKey("*",key), line);
            if ((old != null) && same(old, line))
                return false;

            int i = section.lines.indexOf(line);
            if (i >= 0)
                section.lines.set(i,line);
            else {
                if (description != null) {
                    section.lines.add(EMPTY);
                    section.lines.add(new Comment(description));
                }
                section.lines.add(line);
            }
        } else
            section.lines.add(line);

        return true;
    }

    /**
     * eq(l1,l2) checks only that the keys match; the other terms cover value, raw text, section
     * and encryption.
     */
    private boolean same(Line l1, Line l2) {
        return eq(l1.value(),l2.value()) &&
                eq(l1.rawValue(),l2.rawValue()) &&
                eq(l1,l2) &&
                eq(l1.section,l2.section) &&
                l1.encrypted() == l2.encrypted();
    }

    /**
     * Checks run in order: blank, then "[name]", then "#" lines, then key=value. A "#" line whose
     * remainder parses as key=value becomes a DefaultValueComment, for example "#port=8080" gives
     * key port and value "8080". Other "#" lines are kept verbatim as a Comment, and anything else
     * that fails to parse is kept as Garbage.
     */
    private Line parseLine(String line)  {
        line = line.trim();
        if ("".equals(line))
            return EMPTY;

        if (line.startsWith("[") && line.endsWith("]"))
            return new Section(line.substring(1,line.length()-1).trim());

        if (line.startsWith("#")) {
            Line l = tryValue(line.substring(1));
            if (l == null)
                return new Comment(line);
            else
                return new DefaultValueComment(l.section,l.key(),line.substring(line.indexOf('=') + 1));
        }

        Line tv = tryValue(line);
        return def(tv,new Garbage(line));
    }

    /**
     * i > 0 requires text before '='. The trimmed key must be a Java identifier, so keys
     * containing dots or dashes fail. The value is not trimmed: "port = 80" gives " 80".
     */
    private Line tryValue(String line) {
        int i = line.indexOf('=');
        if (i > 0) {
            String key = line.substring(0, i).trim();
            if (SourceVersion.isIdentifier(key)) {
                return new Value(activeSection.key(),key, line.substring(i + 1));
            }
        }
        return null;
    }

    Map<String, String> snapshot()  {
        // Null values are filtered out because Collectors.toMap rejects them; this also drops
        // commented defaults and the "*" aliases. Values come back decrypted.
        return values.entrySet().stream()
                .filter(x->x.getValue().value() != null)
                .filter(x->!x.getKey().startsWith("*"))
                .collect(Collectors.toMap(Map.Entry::getKey, x->x.getValue().value()));
    }

    Map<String, String> niceSnapshot()  {
        // Unlike snapshot, commented defaults are kept and shown as "# " plus their raw text, and
        // encrypted values are masked rather than decrypted.
        return values.entrySet().stream()
                .filter(x->!x.getKey().startsWith("*"))
                .collect(Collectors.toMap(Map.Entry::getKey, x->niceValue(x.getValue())));
    }

    private String niceValue(Line value) {
        return value.encrypted() ? "*****" : def(value.value(),"# " + value.rawValue());
    }

    void assureEncrypted(String k) {
        // Takes a full "section.key"; a missing key reaches EMPTY, whose encrypt does nothing.
        values.getOrDefault(k,EMPTY).encrypt();
    }

    boolean isEncrypted(String k) {
        return values.getOrDefault(k,EMPTY).encrypted();
    }

    boolean isSectionExists(String section) {
        return sections.containsKey(section);
    }

    /**
     * Equality uses the key alone, so lines with the same key are equal regardless of type or
     * value, and any two unkeyed lines are also equal.
     */
    static class Line {
        final String section;

        Line() {
            section="";
        }

        Line(String section) {
            this.section=section;
        }

        String key() { return null; }
        String value() { return null; }
        String rawValue() { return value(); }

        boolean encrypted() {
            return false;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Line)) return false;
            Line line = (Line) o;
            return Objects.equals(key(), line.key());
        }

        @Override
        public int hashCode() {
            return Objects.hash(key());
        }

        void encrypt() {}
    }

    static class Empty extends Line {
        public String toString() {
            return "";
        }
    }

    static class Comment extends Line {

        String line;

        Comment(String line) {
            this.line = line;
        }

        public String toString() {
            // Parsed comments already start with "#" and are written unchanged; other text, such
            // as descriptions, becomes "## " lines, for example "a\nb" gives "## a" and "## b".
            return line.startsWith("#") ? line:parse(line);
        }

        private String parse(String line) {
            StringBuilder sb = new StringBuilder();
            for (String l:line.split("\n")) {
                if (sb.length() != 0)
                    sb.append(System.lineSeparator());

                sb.append("## ").append(l);
            }
            return sb.toString();
        }
    }

    static class Garbage extends Line {

        String line;

        Garbage(String line) {
            this.line = line;
        }

        public String toString() {
            return line;
        }
    }

    /**
     * value() stays null so reads ignore it; the text is reachable only through rawValue, and
     * encrypt blanks that text.
     */
    static class DefaultValueComment extends Line {
        final String key;
        String value;

        DefaultValueComment(String section,String key, String value) {
            super(section);
            this.key = key;
            this.value = value;
        }

        public String toString() {
            return "#" + key + "=" + value;
        }

        String rawValue() {
            return value;
        }

        @Override
        public String key() {
            return key;
        }

        @Override
        void encrypt() {
            value = "";
        }
    }

    static class Value extends Line {
        final String key;
        String value;
        boolean encrypted;

        Value(String section,String key, String value) {
            super(section);
            this.key = key;
            // Encryption is detected from the stored text, so a value read from the file already
            // encrypted stays encrypted, and toString writes it back in that form.
            this.encrypted = Encryption.isEncrypted(value);
            this.value = value;
        }

        public String key() {
            return key;
        }

        String value() {
            try {
                return encrypted ? Encryption.decrypt(value):value;
            } catch (Exception e) {
                throw new RuntimeException("Failed decrypting " + key, e);
            }
        }

        @Override
        boolean encrypted() {
            return encrypted;
        }

        @Override
        void encrypt() {
            // Encrypting twice has no further effect.
            if (!encrypted) {
                encrypted = true;
                value = Encryption.localEncrypt(value);
            }
        }

        public String toString() {
            return key + "=" + value;
        }

    }

    static class Section extends Line implements Iterable<Line> {
        String name;
        List<Line> lines = new ArrayList<>();

        Section(String name) {
            this.name = name;
        }

        public String toString() {
            return name.isEmpty() ? null:"[" + name + "]";
        }

        public Iterator<Line> iterator() {
            return lines.iterator();
        }

        @Override
        public String key() {
            return name;
        }

        public void add(Line line) {
            lines.add(line);
        }
    }


}
