/*
 * Turns a Fabric command text into a ParserPreparedStatement by matching it against compiled
 * patterns. The static block compiles each rule's pattern into a tree of nodes and files every
 * head under its first word; parse tokenizes the text, drops trailing semicolons and tries each
 * head filed under the first token, longest first. A Matcher walks the nodes in
 * continuation-passing style, threading an immutable St of position and frames, so any choice can
 * be undone when a later node fails. The first head that consumes every token wins and build makes
 * the statement from its frames; otherwise the error names the furthest failure point and what was
 * expected there.
 */
package com.jaltenor.fabric.parser.parser;

import com.jaltenor.fabric.parser.JSQLParserException;
import com.jaltenor.fabric.parser.expression.Expression;
import com.jaltenor.fabric.parser.expression.SqlExpression;
import com.jaltenor.fabric.parser.statement.NamedParams;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.parser.statement.prepared.ParserPreparedStatement;
import com.jaltenor.fabric.parser.statement.security.Resource;
import com.jaltenor.fabric.parser.statement.security.Resources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

/**
 * The grammar of the Fabric commands: one rule per nested enum of {@link CommandDefinition}, each
 * a pattern over the command's tokens, and the matcher that turns a command text into its
 * parameter frames.
 * <p>
 * Tokens: bare words, 'single' or "double" quoted strings (quotes removed, a doubled quote stands
 * for one), {@code ?} placeholders and the signs {@code . , = ( ) @ ;}. Patterns are written with
 * a space between elements: {@code WORD} a keyword in any case; {@code A|B} one of the keywords,
 * {@code A|B>KEY} also storing the keyword under KEY; {@code <KEY>} a value (a word, a dotted run
 * such as {@code a.b.c} with no blanks, a string or {@code ?}); {@code <KEY:kind>} a special value
 * (see {@link Matcher#slot}); {@code <>} a value not kept; {@code !KEY} stores "true";
 * {@code &} starts a new frame; {@code [ a | b ]} optional alternatives, {@code ( a | b )}
 * required ones, {@code { a }} one or more items separated by commas, each in its own frame;
 * {@code . @ = ,} and {@code \( \)} are literal signs. Matching backtracks, so an optional part
 * that would hide a later one is given up.
 */
final class CommandGrammar {

    /**
     * Each of these characters becomes a token of its own and ends a word; patterns cannot name
     * ';', and parse drops it only at the end of a command.
     */
    private static final String SIGNS = ".,=()@;";
    /**
     * The SQL between USING's parentheses is one value, so it must be a single word or a quoted
     * string, e.g. USING ('SELECT id FROM t').
     */
    private static final String BATCH_BODY = "<LU_NAME> [ . <IID_LIST:plist> | . <IG> [ . <IID_LIST:plist> ] ] "
            + "[ FROM <DB_INTERFACE> [ USING \\( <SQL> \\) ] ] [ FUNCTION <PREPROCESSING_FUNCTION> ] <:opts>";

    /** Rules by the first word of each of their heads, longer heads first. */
    private static final Map<String, List<Head>> RULES = new HashMap<>();

    static {
        // In a { } repetition each comma-separated item gets its own frame and a trailing <:opts>
        // lands in the last one, e.g. GET lu.1, lu.2 X=5 gives {LU_NAME=lu, IID=1} and
        // {LU_NAME=lu, IID=2, X=5}, if X is an option of GET.
        rule(CommandDefinition.GET.class, "GET|USE", "{ <LU_NAME> . <IID> [ @ <DC_NAME> ] } <:opts>");
        rule(CommandDefinition.GETF.class, "GETF", "{ <LU_NAME> . <FUNCTION> [ <ARGS:plist> ] [ @ <DC_NAME> ] } <:opts>");
        rule(CommandDefinition.RELEASE.class, "RELEASE", "[ { <LUT> } ]");
        // Alternatives are tried in order: OUTPUT stored under NAME, then LU.NAME, then a bare
        // NAME; SET x = 5 fails the LU form at '=' and backtracks to the last, SET x = stores
        // VALUE as "", and a bare SET builds no frame.
        rule(CommandDefinition.SET.class, "SET", "[ { OUTPUT>NAME <:opts> | <LU> . <NAME> [ = <VALUE:orempty> | <VALUE> ] "
                + "| <NAME> [ = <VALUE:orempty> | <VALUE> ] } ]");
        // SET_GLOBAL k v and SET_GLOBAL k = v both give VALUE v, while SET_GLOBAL k and SET_GLOBAL
        // k = both give VALUE "".
        rule(CommandDefinition.SET_GLOBAL.class, "SET_GLOBAL", "<NAME> [ = ] <VALUE:orempty>");
        rule(CommandDefinition.DEPLOY_ENVIRONMENTS.class, "DEPLOY ENVIRONMENTS|DEPLOY_ENVIRONMENTS", "FROM FILE <FILE_PATH> <:opts>");
        rule(CommandDefinition.DEPLOY.class, "DEPLOY", "<LU_NAME> [ WITH ] <:pairs>");
        rule(CommandDefinition.DROP.class, "DROP", "ROLE|LUTYPE|USER|TOKEN>TYPE <NAME>");
        rule(CommandDefinition.TRACE.class, "TRACE", "<NAME> [ <PARAM> ] <:opts>");
        // ALL keeps the whole command text, head word included, up to its last token before any
        // trailing ';'.
        rule(CommandDefinition.HELP.class, "HELP", "<ALL:all>");
        rule(CommandDefinition.ACTIVATE_KEY.class, "ACTIVATEKEY|ACTIVATE_KEY", "<:opts>");
        rule(CommandDefinition.VERSION.class, "VERSION", "[ <PARAM> ]");
        rule(CommandDefinition.CLUSTER_ID.class, "CLUSTER_ID", "");
        rule(CommandDefinition.CLUSTER_STATUS.class, "CLUSTER_STATUS", "[ <CONSISTENCY> ] <:opts>");
        rule(CommandDefinition.LIST.class, "LIST", "<TYPE> <PARAMS:named>");
        rule(CommandDefinition.CQL.class, "CQL", "<:rest>");
        rule(CommandDefinition.DESCRIBE.class, "DESCRIBE", "<:rest>");
        rule(CommandDefinition.DELETE_INSTANCES_IF_NOT_EXIST.class, "DELETE_INSTANCES_IF_NOT_EXIST", "<LU_NAME>");
        rule(CommandDefinition.DELETE_INSTANCE.class, "DELETE INSTANCE|DELETE_INSTANCE", "{ <LU_NAME> . <IID> <:opts> }");
        rule(CommandDefinition.SYNC_INSTANCE.class, "SYNC_INSTANCE", "<LU_NAME> . <INSTANCE_ID>");
        rule(CommandDefinition.SHOW_DELTA.class, "SHOW_DELTA", "<LU_NAME> . <IID>");
        rule(CommandDefinition.CDC_REPUBLISH_INSTANCE.class, "CDC_REPUBLISH_INSTANCE", "<LU_NAME> . <INSTANCE_ID> <:opts>");
        rule(CommandDefinition.CDC_REPUBLISH_SCHEMA.class, "CDC_REPUBLISH_SCHEMA", "<LU_NAME> <:opts>");
        rule(CommandDefinition.BROADWAY.class, "BROADWAY", "<LU_NAME> . <FLOW_NAME> [ WITH ] <:pairs>");
        // AS_JSON is set to "true" only when both AS and JSON are present; TABLES takes the fewest
        // values that let the rest match after it.
        rule(CommandDefinition.SEARCH.class, "SEARCH", "<QUERY> [ IN|ON ] <LUT> [ . <TABLES:list> ] [ AS JSON !AS_JSON ] <:opts>");
        // Each & opens a new frame, so DEBUG t a b gives the frames {TYPE=t}, {VALUES=a} and
        // {VALUES=b}.
        rule(CommandDefinition.DEBUG.class, "DEBUG", "<TYPE> [ & <VALUES> [ & <VALUES> ] ]");
        rule(CommandDefinition.PROFILER.class, "K2PROFILER|PROFILER", "<ACTION> <:opts>");
        rule(CommandDefinition.STREAM_SYNC.class, "STREAM_SYNC", "[ <LU_NAME> ] <:opts>");
        rule(CommandDefinition.TEST_CONNECTION.class, "TEST_CONNECTION", "<:pairs>");
        rule(CommandDefinition.TIME.class, "TIME", "<:opts>");
        rule(CommandDefinition.MEMORY_USAGE.class, "MEMORY_USAGE", "<:opts>");
        rule(CommandDefinition.PS.class, "PS", "<:opts>");
        rule(CommandDefinition.KILL.class, "KILL", "<NODE_ID> <ID:list>");
        // batch processes; MIGRATE is rewritten to BATCH, so it takes any BATCH option
        rule(CommandDefinition.BATCH.class, "BATCH|BATCHF", BATCH_BODY);
        // Slots written <> match a value and drop it, so MIGRATE keeps only LU_NAME, FUNCTION and
        // the options its definition knows; unknown options are skipped rather than rejected.
        rule(CommandDefinition.MIGRATE.class, "MIGRATE|MIGRATEF", "<LU_NAME> [ . <:plist> | . <> [ . <:plist> ] ] "
                + "[ FROM <> [ USING \\( <> \\) ] ] [ FUNCTION <FUNCTION> ] <:anyopts>");
        // The first pair shares the frame holding ENTITIES, or BATCH_ID when no entities are
        // written; each later pair opens its own frame.
        rule(CommandDefinition.BATCH_PROCESS_UNIT.class, "BATCH_PROCESS_UNIT", "<BATCH_ID> [ & ENTITIES [ = ] <ENTITIES:list> ] <:pairs>");
        rule(CommandDefinition.BATCH_RETRY.class, "BATCH_RETRY", "[ <BATCH_ID> ] <:opts>");
        rule(CommandDefinition.BATCH_DETAILS.class, "BATCH_DETAILS", "[ <BATCH_ID> ] <:opts>");
        rule(CommandDefinition.BATCH_LIST.class, "BATCH_LIST", "<:anyopts>");
        rule(CommandDefinition.BATCH_SUMMARY.class, "BATCH_SUMMARY", "[ <BATCH_ID> ]");
        rule(CommandDefinition.BATCH_IN_PROCESS.class, "BATCH_IN_PROCESS", "<:opts>");
        rule(CommandDefinition.BATCH_EDIT.class, "BATCH_EDIT", "[ <BATCH_ID> ] <:opts>");
        rule(CommandDefinition.BATCH_PAUSE.class, "BATCH_PAUSE", "[ <BATCH_ID> ]");
        rule(CommandDefinition.BATCH_INFO.class, "BATCH_INFO", "[ <BATCH_ID> ]");
        rule(CommandDefinition.CANCEL.class, "CANCEL", "[ BATCH ] [ <ID> ]");
        rule(CommandDefinition.MIGRATE_DETAILS.class, "MIGRATE_DETAILS", "[ <MIG_ID> ] <:opts>");
        rule(CommandDefinition.MIGRATE_LIST.class, "MIGRATE_LIST", "<:rest>");
        rule(CommandDefinition.MIGRATE_SUMMARY.class, "MIGRATE_SUMMARY", "<:rest>");
        rule(CommandDefinition.MIGRATE_RESUME.class, "MIGRATE_RESUME", "<:rest>");
        rule(CommandDefinition.MIGRATE_IN_PROCESS.class, "MIGRATE_IN_PROCESS", "<:rest>");
        // jobs and parsers
        rule(CommandDefinition.START_JOB.class, "STARTJOB|START_JOB", "<TYPE> [ <NAME> ] <:opts>");
        rule(CommandDefinition.STOP_JOB.class, "STOPJOB|STOP_JOB", "<TYPE> [ <NAME> ] <:opts>");
        rule(CommandDefinition.RESTART_JOB.class, "RESTARTJOB|RESTART_JOB", "<TYPE> [ <NAME> ] <:opts>");
        rule(CommandDefinition.RESUME_JOB.class, "RESUMEJOB|RESUME_JOB", "<TYPE> [ <NAME> ] <:opts>");
        rule(CommandDefinition.UPDATE_JOB.class, "UPDATEJOB|UPDATE_JOB", "<TYPE> [ <NAME> ] <:opts>");
        rule(CommandDefinition.JOB_STATUS.class, "JOBSTATUS|JOB_STATUS", "[ <TYPE> [ <NAME> ] ] <:opts>");
        rule(CommandDefinition.START_PARSER.class, "STARTPARSER|START_PARSER", "<LU_NAME> [ [ . ] <PARSER_NAME> ] <:opts>");
        rule(CommandDefinition.STOP_PARSER.class, "STOPPARSER|STOP_PARSER", "<LU_NAME> [ [ . ] <PARSER_NAME> ] <:opts>");
        rule(CommandDefinition.RESTART_PARSER.class, "RESTARTPARSER|RESTART_PARSER", "<LU_NAME> [ [ . ] <PARSER_NAME> ] <:opts>");
        rule(CommandDefinition.PARSER_STATUS.class, "PARSERSTATUS|PARSER_STATUS", "[ <LU_NAME> [ [ . ] <PARSER_NAME> ] ] <:opts>");
        // security
        rule(CommandDefinition.CREATE_USER.class, "CREATE USER|CREATE_USER", "[ IF NOT EXISTS !IF_NOT_EXISTS ] <USER> [ WITH ] PASSWORD [ = ] <PASSWORD> "
                + "[ SUPERUSER !SUPERUSER | NOSUPERUSER ]");
        // Unlike CREATE USER, the matched word itself is stored, so SUPERUSER holds SUPERUSER or
        // NOSUPERUSER and is absent when neither is written.
        rule(CommandDefinition.ALTER_USER.class, "ALTER USER|ALTER_USER", "<USER> [ [ WITH ] PASSWORD [ = ] <PASSWORD> ] [ SUPERUSER|NOSUPERUSER>SUPERUSER ]");
        rule(CommandDefinition.CREATE_ROLE.class, "CREATE ROLE|CREATE_ROLE", "<NAME> [ <DESCRIPTION:text> ]");
        rule(CommandDefinition.CREATE_TOKEN.class, "CREATE TOKEN|CREATE_TOKEN", "<TOKEN> [ [ FOR ] USER [ = ] <USER> ] [ SECURED>SECURED ]");
        rule(CommandDefinition.ASSIGN_ROLE.class, "ASSIGN ROLE|ASSIGN_ROLE", "<NAME> TO USER|TOKEN>RESOURCE_TYPE <RESOURCE_NAME>");
        rule(CommandDefinition.REVOKE_ROLE.class, "REVOKE ROLE|REVOKE_ROLE", "<ROLE> FROM USER|TOKEN>TYPE <RES>");
        rule(CommandDefinition.GRANT.class, "GRANT", "( DROP <DROP_ITEM> | <PERMISSION> ) [ ON <RESOURCES:resources> ] TO [ ROLE ] <SUBJECT>");
        rule(CommandDefinition.REVOKE.class, "REVOKE", "( DROP <DROP_ITEM> | <PERMISSION> ) [ ON <RESOURCES:resources> ] FROM [ ROLE ] <SUBJECT>");
        rule(CommandDefinition.ASSIGN_SECURITY_PROFILE.class, "ASSIGN SECURITY PROFILE|ASSIGN_SECURITY_PROFILE", "<NAME> TO [ ROLE ] <ROLE_NAME>");
        rule(CommandDefinition.REVOKE_SECURITY_PROFILE.class, "REVOKE SECURITY PROFILE|REVOKE_SECURITY_PROFILE", "<NAME> FROM [ ROLE ] <ROLE_NAME>");
        rule(CommandDefinition.CHECK_PERMISSION.class, "CHECK PERMISSION|CHECK_PERMISSION", "<METHOD> [ FOR ] [ USER ] <USER>");
        rule(CommandDefinition.REKEY_ENCRYPTED.class, "REKEY ENCRYPTED|REKEY_ENCRYPTED", "<:pairs>");
        // common area
        rule(CommandDefinition.REF_STATUS.class, "REF_STATUS", "<:opts>");
        rule(CommandDefinition.REF_SYNC.class, "REF_SYNC", "<:opts>");
        rule(CommandDefinition.REF_SYNC_WAIT.class, "REF_SYNC_WAIT", "<:opts>");
        rule(CommandDefinition.REF_CANCEL.class, "REF_CANCEL", "<:opts>");
        rule(CommandDefinition.REF_BACKUP.class, "REF_BACKUP", "<:opts>");
        rule(CommandDefinition.REF_BACKUP_DELETE.class, "REF_BACKUP_DELETE", "<:opts>");
        rule(CommandDefinition.REF_BACKUP_DOWNLOAD.class, "REF_BACKUP_DOWNLOAD", "<:opts>");
        // micro-DB
        rule(CommandDefinition.MDB_EXPORT.class, "MDB_EXPORT", "<LU> [ [ . ] <IID> ] <:opts>");
        rule(CommandDefinition.MDB_IMPORT.class, "MDB_IMPORT", "<LU> [ . ] <IID> <:opts>");
        rule(CommandDefinition.MDB_SIZE.class, "MDB_SIZE", "<LU_NAME> [ . ] <IID:list>");
        // Heads sharing a first word are ordered longest first, and the stable sort keeps
        // registration order among equal lengths; parse takes the first head that succeeds and
        // breaks error ties toward the earlier one, so a longer head such as REVOKE ROLE wins over
        // plain REVOKE.
        RULES.values().forEach(l -> l.sort(Comparator.comparingInt((Head h) -> -h.words().size())));
    }

    private CommandGrammar() {
    }

    // ---------------------------------------------------------------- rules and patterns

    private record Rule(Class<? extends CommandDefinition> def, String usage, List<Node> body) {
    }

    private record Head(Rule rule, List<String> words) {
    }

    private sealed interface Node permits Kw, Sign, Slot, Flag, NewFrame, Group {
    }

    private record Kw(List<String> words, CommandDefinition store) implements Node {
    }

    private record Sign(String text) implements Node {
    }

    private record Slot(CommandDefinition key, String kind) implements Node {
    }

    private record Flag(CommandDefinition key) implements Node {
    }

    private record NewFrame() implements Node {
    }

    private record Group(List<List<Node>> alts, boolean optional, boolean repeat) implements Node {
    }

    /**
     * Files the rule under each head alternative, keyed by the head's first word in upper case;
     * usage is the heads plus the body without backslashes, as shown in syntax errors.
     */
    private static void rule(Class<? extends CommandDefinition> def, String heads, String body) {
        String[] t = body.isBlank() ? new String[0] : body.trim().split("\\s+");
        // p is a one-element cursor shared with the recursive compile calls; only the first
        // top-level alternative becomes the body, so every | of a body must sit inside a group.
        int[] p = {0};
        List<List<Node>> alts = compile(def, t, p, null);
        Rule rule = new Rule(def, heads + (body.isBlank() ? "" : " " + body.replace("\\", "")), alts.get(0));
        for (String head : heads.split("\\|")) {
            List<String> words = List.of(head.split(" "));
            RULES.computeIfAbsent(words.get(0).toUpperCase(), k -> new ArrayList<>()).add(new Head(rule, words));
        }
    }

    /**
     * Reads pattern tokens until close, splitting on a lone | into alternatives and recursing at
     * each opening bracket, e.g. [ = <V> | <V> ] becomes a Group of two alternatives; a | inside a
     * word such as A|B is left to element.
     */
    private static List<List<Node>> compile(Class<? extends CommandDefinition> def, String[] t, int[] p, String close) {
        List<List<Node>> alts = new ArrayList<>();
        List<Node> seq = new ArrayList<>();
        while (p[0] < t.length) {
            String s = t[p[0]++];
            if (s.equals(close)) {
                alts.add(seq);
                return alts;
            }
            switch (s) {
                case "|" -> {
                    alts.add(seq);
                    seq = new ArrayList<>();
                }
                case "[" -> seq.add(new Group(compile(def, t, p, "]"), true, false));
                case "(" -> seq.add(new Group(compile(def, t, p, ")"), false, false));
                case "{" -> seq.add(new Group(compile(def, t, p, "}"), false, true));
                case ".", "@", "=", "," -> seq.add(new Sign(s));
                case "\\(", "\\)" -> seq.add(new Sign(s.substring(1)));
                case "&" -> seq.add(new NewFrame());
                default -> seq.add(element(def, s));
            }
        }
        if (close != null) {
            // Thrown during class initialization, so a malformed pattern surfaces as an
            // ExceptionInInitializerError and CommandGrammar cannot be used at all.
            throw new IllegalStateException("Unclosed " + close + " in the rule of " + def.getSimpleName());
        }
        alts.add(seq);
        return alts;
    }

    /**
     * <KEY:kind> becomes a Slot, with <> and <:kind> storing nothing, !KEY a Flag, and anything
     * else a keyword list with an optional >KEY; e.g. USER|TOKEN>TYPE is Kw([USER, TOKEN], TYPE).
     */
    private static Node element(Class<? extends CommandDefinition> def, String s) {
        if (s.startsWith("<")) {
            String in = s.substring(1, s.length() - 1);
            int c = in.indexOf(':');
            String key = c < 0 ? in : in.substring(0, c);
            return new Slot(key.isEmpty() ? null : constant(def, key, true), c < 0 ? "" : in.substring(c + 1));
        }
        if (s.startsWith("!")) {
            return new Flag(constant(def, s.substring(1), true));
        }
        int gt = s.indexOf('>');
        List<String> words = List.of((gt < 0 ? s : s.substring(0, gt)).split("\\|"));
        return new Kw(words, gt < 0 ? null : constant(def, s.substring(gt + 1), true));
    }

    /**
     * Finds def's enum constant named name, ignoring case; def must be an enum class. With
     * required false an unknown name gives null, which opts and pairs use to test for keys a
     * command may lack.
     */
    private static CommandDefinition constant(Class<? extends CommandDefinition> def, String name, boolean required) {
        for (CommandDefinition c : def.getEnumConstants()) {
            if (((Enum<?>) c).name().equalsIgnoreCase(name)) {
                return c;
            }
        }
        if (required) {
            throw new IllegalStateException(def.getSimpleName() + " has no constant " + name);
        }
        return null;
    }

    // ---------------------------------------------------------------- tokens

    private enum Kind { WORD, STRING, PARAM, SIGN }

    /**
     * start and end are character offsets in the text, end exclusive; index numbers the ?
     * placeholders from 0 and is -1 for every other kind.
     */
    private record Token(Kind kind, String text, int start, int end, int index) {
        boolean value() {
            return kind != Kind.SIGN;
        }
    }

    /**
     * With strict false an unclosed quote turns the rest of the text into one string token instead
     * of throwing.
     */
    private static List<Token> tokenize(String s, boolean strict) throws JSQLParserException {
        List<Token> out = new ArrayList<>();
        int params = 0;
        int i = 0;
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'' || c == '"') {
                StringBuilder sb = new StringBuilder();
                int j = i + 1;
                // Inside quotes a doubled quote character stands for one and the scan goes on,
                // e.g. 'it''s' gives it's; the string ends at a quote not followed by another.
                while (j < n && (s.charAt(j) != c || (j + 1 < n && s.charAt(j + 1) == c))) {
                    sb.append(s.charAt(j));
                    j += s.charAt(j) == c ? 2 : 1;
                }
                if (j >= n && strict) {
                    throw new JSQLParserException("Unclosed quote " + c + " at position " + (i + 1) + " of: " + s);
                }
                out.add(new Token(Kind.STRING, sb.toString(), i, Math.min(j + 1, n), -1));
                i = j + 1;
            } else if (c == '?') {
                // Placeholders are numbered in order of appearance outside quotes; a ? inside a
                // string is plain text.
                out.add(new Token(Kind.PARAM, "?", i, i + 1, params++));
                i++;
            } else if (SIGNS.indexOf(c) >= 0) {
                out.add(new Token(Kind.SIGN, String.valueOf(c), i, i + 1, -1));
                i++;
            } else {
                int j = i;
                // A word runs to the next blank, sign, quote or ?, so lu.1 gives the three tokens
                // lu . 1 while a-b or * is one word.
                while (j < n && !Character.isWhitespace(s.charAt(j)) && SIGNS.indexOf(s.charAt(j)) < 0 && "'\"?".indexOf(s.charAt(j)) < 0) {
                    j++;
                }
                out.add(new Token(Kind.WORD, s.substring(i, j), i, j, -1));
                i = j;
            }
        }
        return out;
    }

    /**
     * The number of '?' placeholders outside quoted strings.
     */
    static int paramsCount(String text) {
        try {
            // Also used for SELECT texts; non-strict tokenizing accepts unclosed quotes.
            return (int) tokenize(text, false).stream().filter(t -> t.kind == Kind.PARAM).count();
        } catch (JSQLParserException e) {
            return 0;
        }
    }

    // ---------------------------------------------------------------- parsing

    /**
     * Parses a command; null when the text's first word starts no command (it may be SQL).
     */
    static ParserPreparedStatement<?> parse(String text) throws JSQLParserException {
        List<Token> toks = tokenize(text, true);
        int end = toks.size();
        // Only trailing semicolons are dropped, and tokens from end on are invisible to the
        // matcher; a text of only semicolons or blanks is an empty command.
        while (end > 0 && toks.get(end - 1).kind == Kind.SIGN && toks.get(end - 1).text.equals(";")) {
            end--;
        }
        if (end == 0) {
            throw new JSQLParserException("Empty command");
        }
        // A text not starting with a word, or whose first word heads no rule, returns null so the
        // caller can try it as SQL.
        List<Head> heads = toks.get(0).kind == Kind.WORD ? RULES.get(toks.get(0).text.toUpperCase()) : null;
        if (heads == null) {
            return null;
        }
        Matcher best = null;
        Head bestHead = null;
        for (Head h : heads) {
            Matcher m = new Matcher(text, toks, end, h.rule.def);
            int p = 0;
            // Head words are matched case-insensitively, one token each; a head that does not
            // match entirely is skipped and plays no part in the error.
            while (p < h.words.size() && m.word(p, h.words.get(p))) {
                p++;
            }
            if (p < h.words.size()) {
                continue;
            }
            St start = new St(p, List.of(new LinkedHashMap<>()));
            // done is the final continuation, so success means every token up to end was consumed.
            if (m.seq(h.rule.body, 0, start, m::done)) {
                return build(h.rule, m.result, text, toks);
            }
            // Of the failing heads, the one whose failure lies furthest in the text is reported.
            if (best == null || m.failPos > best.failPos) {
                best = m;
                bestHead = h;
            }
        }
        if (best == null) {
            // No head matched its own words, e.g. CREATE GROUP g, so the heads under that first
            // word are offered as suggestions.
            throw unknown(text, heads.stream().map(h -> String.join(" ", h.words)).distinct().toList());
        }
        Token at = best.failPos < end ? toks.get(best.failPos) : null;
        // e.g. DROP GROUP x gives: Syntax error in DROP at 'GROUP' (position 6): expected ROLE or
        // LUTYPE or USER or TOKEN. Usage: DROP ROLE|LUTYPE|USER|TOKEN>TYPE <NAME>.
        throw new JSQLParserException(String.format("Syntax error in %s %s: expected %s. Usage: %s",
                String.join(" ", bestHead.words).toUpperCase(),
                at == null ? "at the end of the command" : "at '" + text.substring(at.start, at.end) + "' (position " + (at.start + 1) + ")",
                String.join(" or ", best.expected), bestHead.rule.usage));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static ParserPreparedStatement<?> build(Rule rule, St st, String text, List<Token> toks) {
        // Frames in which nothing was stored are dropped; the filtered list is copied so that one
        // frame can still be added below.
        List<Map<CommandDefinition, Object>> frames = new ArrayList<>(st.frames.stream().filter(f -> !f.isEmpty()).toList());
        if (frames.isEmpty() && rule.def != CommandDefinition.SET.class) {
            // one empty frame stands for "no arguments"; SET shows all settings on no frame at all
            frames.add(new LinkedHashMap<>());
        }
        // The count covers every ? outside quotes, including those inside a WHERE condition of
        // GRANT or REVOKE.
        int params = (int) toks.stream().filter(t -> t.kind == Kind.PARAM).count();
        ParserPreparedStatement s = new ParserPreparedStatement(rule.def, (List) frames, params);
        s.setQuery(text);
        return s;
    }

    /**
     * The error for a text that is no command, naming the commands that look like it.
     */
    static JSQLParserException unknown(String text, List<String> candidates) {
        String t = text.trim();
        String first = t.split("[\\s;(]+", 2)[0];
        List<String> like = new ArrayList<>(candidates);
        if (like.isEmpty()) {
            // Without candidates, heads are suggested whose first word lies within an edit
            // distance of 1 for words of up to 3 letters, else max(2, length/3): RELESE (limit 2)
            // is 1 edit from RELEASE and gets it, while GTE is 2 edits from GET and does not.
            like = RULES.values().stream().flatMap(List::stream).map(h -> String.join(" ", h.words)).distinct()
                    .filter(h -> distance(h.split(" ")[0].toUpperCase(), first.toUpperCase()) <= (first.length() <= 3 ? 1 : Math.max(2, first.length() / 3)))
                    .toList();
        }
        return new JSQLParserException("Unknown command '" + (t.length() > 40 ? t.substring(0, 40) + "..." : t) + "'"
                + (like.isEmpty() ? "" : ". Did you mean: " + String.join(", ", like) + "?"));
    }

    /**
     * Levenshtein distance kept in two rows: insertions, deletions and substitutions each cost 1,
     * so swapping two neighbours costs 2.
     */
    private static int distance(String a, String b) {
        int[] prev = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) {
            prev[j] = j;
        }
        for (int i = 1; i <= a.length(); i++) {
            int[] cur = new int[b.length() + 1];
            cur[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                cur[j] = Math.min(Math.min(cur[j - 1], prev[j]) + 1, prev[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
            }
            prev = cur;
        }
        return prev[b.length()];
    }

    /**
     * A matching state: the next token and the frames so far (copied on change, so backtracking
     * can go back to any earlier state).
     */
    private record St(int pos, List<Map<CommandDefinition, Object>> frames) {
        St at(int p) {
            return new St(p, frames);
        }

        /**
         * Copies the frame list and the last frame before writing, so states held by pending
         * alternatives never see this value; values always go into the last frame.
         */
        St put(CommandDefinition key, Object value) {
            List<Map<CommandDefinition, Object>> f = new ArrayList<>(frames);
            Map<CommandDefinition, Object> last = new LinkedHashMap<>(f.get(f.size() - 1));
            last.put(key, value);
            f.set(f.size() - 1, last);
            return new St(pos, f);
        }

        /**
         * Opens an empty frame for the values that follow, leaving earlier frames untouched.
         */
        St frame() {
            List<Map<CommandDefinition, Object>> f = new ArrayList<>(frames);
            f.add(new LinkedHashMap<>());
            return new St(pos, f);
        }
    }

    /**
     * Matches one rule against the tokens, with backtracking, and keeps the furthest failure for
     * the error message.
     */
    private static final class Matcher {
        private final String text;
        private final List<Token> toks;
        private final int end;
        private final Class<? extends CommandDefinition> def;
        private final Set<String> expected = new LinkedHashSet<>();
        private int failPos = -1;
        private St result;

        Matcher(String text, List<Token> toks, int end, Class<? extends CommandDefinition> def) {
            this.text = text;
            this.toks = toks;
            this.end = end;
            this.def = def;
        }

        boolean done(St st) {
            if (st.pos == end) {
                result = st;
                return true;
            }
            return fail(st.pos, "the end of the command");
        }

        /**
         * Keeps only failures at the furthest position reached so far, gathering every expectation
         * made there; returns false so callers can return it directly.
         */
        boolean fail(int pos, String what) {
            if (pos > failPos) {
                failPos = pos;
                expected.clear();
            }
            if (pos == failPos) {
                expected.add(what);
            }
            return false;
        }

        Token tok(int p) {
            return p < end ? toks.get(p) : null;
        }

        boolean word(int p, String w) {
            Token t = tok(p);
            return t != null && t.kind == Kind.WORD && t.text.equalsIgnoreCase(w);
        }

        boolean sign(int p, String s) {
            Token t = tok(p);
            return t != null && t.kind == Kind.SIGN && t.text.equals(s);
        }

        boolean isValue(int p) {
            Token t = tok(p);
            return t != null && t.value();
        }

        /**
         * Each node calls next with its new state, and success comes back only when the rest of
         * the rule and k succeed too, so a choice made here is undone simply by returning false
         * and trying the next one.
         */
        boolean seq(List<Node> nodes, int i, St st, Predicate<St> k) {
            if (i == nodes.size()) {
                return k.test(st);
            }
            Predicate<St> next = s -> seq(nodes, i + 1, s, k);
            Node n = nodes.get(i);
            if (n instanceof Kw kw) {
                for (String w : kw.words) {
                    if (word(st.pos, w)) {
                        St s = st.at(st.pos + 1);
                        // The first listed word that matches is taken and, when the keyword has a
                        // store key, saved uppercased.
                        return next.test(kw.store == null ? s : s.put(kw.store, w.toUpperCase()));
                    }
                }
                return fail(st.pos, String.join(" or ", kw.words));
            }
            if (n instanceof Sign sg) {
                return sign(st.pos, sg.text) ? next.test(st.at(st.pos + 1)) : fail(st.pos, "'" + sg.text + "'");
            }
            if (n instanceof Flag f) {
                return next.test(st.put(f.key, "true"));
            }
            if (n instanceof NewFrame) {
                return next.test(st.frame());
            }
            if (n instanceof Group g) {
                if (g.repeat) {
                    return repeat(g, st, next);
                }
                for (List<Node> alt : g.alts) {
                    if (seq(alt, 0, st, next)) {
                        return true;
                    }
                }
                // An optional group tries its alternatives before the skip, so it is greedy but
                // still gives way when taking it would make the rest fail.
                return g.optional && next.test(st);
            }
            return slot((Slot) n, st, next);
        }

        private boolean repeat(Group g, St st, Predicate<St> k) {
            for (List<Node> alt : g.alts) {
                // After each item the next step is either ',' plus another item in a new frame, or
                // the rest of the rule; the comma path is tried first.
                if (seq(alt, 0, st, s -> (sign(s.pos, ",") && repeat(g, s.at(s.pos + 1).frame(), k)) || k.test(s))) {
                    return true;
                }
            }
            return false;
        }

        private static St store(St st, Slot sl, Object v) {
            return sl.key == null ? st : st.put(sl.key, v);
        }

        private Object value(Token t) {
            // A ? becomes a Placeholder holding its number; a word, or a string without its
            // quotes, is kept as text.
            return t.kind == Kind.PARAM ? new ParserPreparedStatement.Placeholder(t.index) : t.text;
        }

        /**
         * The end of the run word.word... starting at p, with no blanks in it; p + 1 when none.
         */
        private int dotted(int p) {
            // The run needs word tokens touching their dots with no blanks, so a.b.c is one run of
            // five tokens ending at p + 5, while a . b or a.'b' stops after a.
            int q = p;
            while (tok(q).kind == Kind.WORD && sign(q + 1, ".") && tok(q + 2) != null && tok(q + 2).kind == Kind.WORD
                    && toks.get(q).end == toks.get(q + 1).start && toks.get(q + 1).end == toks.get(q + 2).start) {
                q += 2;
            }
            return q + 1;
        }

        /**
         * The longest value at p (a dotted run, else one token), or null; its end is put in endOut.
         */
        private Object longValue(int p, int[] endOut) {
            if (!isValue(p)) {
                return null;
            }
            int q = dotted(p);
            endOut[0] = q;
            // A run is taken as its source text, e.g. a.b.c; a single token goes through value.
            return q > p + 1 ? text.substring(toks.get(p).start, toks.get(q - 1).end) : value(toks.get(p));
        }

        /**
         * Kinds: "" a value; orempty: a value or "" when none; plist: (v, v, ...); list: a plist or
         * values separated by blanks or commas (as few as the rest of the rule allows); opts / anyopts: NAME=value options of the command
         * (anyopts drops unknown names); pairs: name [=] value pairs, each in its frame as
         * NAME/VALUE (NAME_VALUE when the command has none); named: name=value options into
         * {@link NamedParams}; rest: the rest, not kept; all: the whole command text; text: the
         * rest as text; resources: the resource list of GRANT/REVOKE.
         */
        private boolean slot(Slot sl, St st, Predicate<St> k) {
            int p = st.pos;
            String name = sl.key == null ? "a value" : "<" + ((Enum<?>) sl.key).name() + ">";
            switch (sl.kind) {
                case "", "orempty" -> {
                    // one token first, so that a '.' the rule expects next stays a sign; else the dotted run
                    if (isValue(p) && !word(p, "WITH")) {
                        if (k.test(store(st, sl, value(toks.get(p))).at(p + 1))) {
                            return true;
                        }
                        int q = dotted(p);
                        if (q > p + 1 && k.test(store(st, sl, text.substring(toks.get(p).start, toks.get(q - 1).end)).at(q))) {
                            return true;
                        }
                    } else {
                        fail(p, name);
                    }
                    // orempty falls back to "" without consuming a token, even when a value was
                    // present but the rest of the rule failed after it.
                    return sl.kind.equals("orempty") && k.test(store(st, sl, ""));
                }
                case "plist" -> {
                    int[] q = {p};
                    Object[] list = plist(q);
                    // The failure points at p when '(' is missing, else where a value, ',' or ')'
                    // was expected inside the list.
                    return list == null ? fail(q[0], q[0] == p ? "'('" : "a value, ',' or ')'") : k.test(store(st, sl, list).at(q[0]));
                }
                case "list" -> {
                    if (sign(p, "(")) {
                        return slot(new Slot(sl.key, "plist"), st, k);
                    }
                    List<Object> values = new ArrayList<>();
                    List<Integer> ends = new ArrayList<>();
                    int[] q = {p};
                    // Values are gathered greedily, separated by blanks or single commas; ends
                    // keeps the position after each value.
                    for (Object v = longValue(q[0], q); v != null; v = longValue(q[0], q)) {
                        values.add(v);
                        ends.add(q[0]);
                        if (sign(q[0], ",") && isValue(q[0] + 1)) {
                            q[0]++;
                        }
                    }
                    // the shortest list that lets the rest of the rule match, so a keyword after it stays a keyword
                    for (int n = 1; n <= values.size(); n++) {
                        // e.g. KILL n 1 2 3 tries ID as [1], then [1, 2], then [1, 2, 3], and only
                        // the last lets done reach the end.
                        if (k.test(store(st, sl, values.subList(0, n).toArray()).at(ends.get(n - 1)))) {
                            return true;
                        }
                    }
                    return values.isEmpty() && fail(p, name);
                }
                case "opts", "anyopts" -> {
                    return opts(st, k, sl.kind.equals("anyopts"));
                }
                case "pairs" -> {
                    return pairs(st, k);
                }
                case "named" -> {
                    Map<String, Object> named = new LinkedHashMap<>();
                    int q = p;
                    while (true) {
                        int r = skipSeparators(q);
                        if (!(tok(r) != null && tok(r).kind == Kind.WORD && sign(r + 1, "="))) {
                            break;
                        }
                        int[] e = {r + 2};
                        // Each entry is a word followed at once by '=', and names are not checked
                        // against the command, e.g. LIST t a=1, b=(x,y) maps a to 1 and b to the
                        // array [x, y].
                        named.put(tok(r).text, optionValue(e));
                        q = e[0];
                    }
                    return k.test(store(st, sl, new NamedParams(named)).at(q));
                }
                case "rest" -> {
                    return k.test(st.at(end));
                }
                case "all" -> {
                    return k.test(store(st, sl, text.substring(0, toks.get(end - 1).end).trim()).at(end));
                }
                case "text" -> {
                    if (p >= end) {
                        return fail(p, name);
                    }
                    // One value token is stored as its value, so a quoted string loses its quotes;
                    // several tokens are stored as their source text, quotes included.
                    Object v = end - p == 1 && toks.get(p).value() ? value(toks.get(p)) : text.substring(toks.get(p).start, toks.get(end - 1).end);
                    return k.test(store(st, sl, v).at(end));
                }
                case "resources" -> {
                    return resources(st, sl, k);
                }
                default -> throw new IllegalStateException("Unknown slot kind " + sl.kind);
            }
        }

        /**
         * Reads ( v, v, ... ) from q[0]; on success q[0] is past ')', on failure it marks where
         * the list broke; () gives an empty array and (a,) gives [a].
         */
        private Object[] plist(int[] q) {
            int p = q[0];
            if (!sign(p, "(")) {
                return null;
            }
            List<Object> values = new ArrayList<>();
            p++;
            while (!sign(p, ")")) {
                int[] e = {p};
                Object v = longValue(p, e);
                if (v == null || !(sign(e[0], ",") || sign(e[0], ")"))) {
                    q[0] = v == null ? p : e[0];
                    return null;
                }
                values.add(v);
                p = sign(e[0], ",") ? e[0] + 1 : e[0];
            }
            q[0] = p + 1;
            return values.toArray();
        }

        private int skipSeparators(int q) {
            while (sign(q, ",") || word(q, "WITH")) {
                q++;
            }
            return q;
        }

        /**
         * The value after '=' at e[0]: a list in parentheses, a value, or "" when none follows.
         */
        private Object optionValue(int[] e) {
            // A missing value or an unclosed list gives "", with e[0] left where reading stopped.
            if (sign(e[0], "(")) {
                Object[] list = plist(e);
                return list == null ? "" : list;
            }
            Object v = longValue(e[0], e);
            return v == null ? "" : v;
        }

        /**
         * Options are NAME=value pairs separated by commas or WITH; the loop stops at the first
         * token that is not a word followed by '=', leaving the separators before it unconsumed.
         */
        private boolean opts(St st, Predicate<St> k, boolean lenient) {
            int q = st.pos;
            while (true) {
                int r = skipSeparators(q);
                if (!(tok(r) != null && tok(r).kind == Kind.WORD && sign(r + 1, "="))) {
                    break;
                }
                CommandDefinition c = constant(def, tok(r).text, false);
                // An unknown name records a failure listing every constant of the command and
                // stops, so the error points at that name unless the rest of the rule can take it.
                if (c == null && !lenient) {
                    fail(r, "an option of " + def.getSimpleName() + " (" + Arrays.stream(def.getEnumConstants())
                            .map(x -> ((Enum<?>) x).name()).collect(Collectors.joining(", ")) + ")");
                    break;
                }
                int[] e = {r + 2};
                Object v = optionValue(e);
                // In lenient mode the unknown option's value is consumed but not stored; a
                // repeated option keeps its later value.
                st = c == null ? st : st.put(c, v);
                q = e[0];
            }
            return k.test(st.at(q));
        }

        private boolean pairs(St st, Predicate<St> k) {
            // The command's own NAME and VALUE constants are used when it has both, else those of
            // NAME_VALUE.
            CommandDefinition nameKey = constant(def, "NAME", false);
            CommandDefinition valueKey = constant(def, "VALUE", false);
            if (nameKey == null || valueKey == null) {
                nameKey = CommandDefinition.NAME_VALUE.NAME;
                valueKey = CommandDefinition.NAME_VALUE.VALUE;
            }
            int q = st.pos;
            while (true) {
                // A comma is skipped only before the second and later pairs.
                int r = sign(q, ",") && q > st.pos ? q + 1 : q;
                if (!isValue(r)) {
                    break;
                }
                // The '=' is optional: a=1 and a 1 both pair a with 1, and a= gives ""; a name
                // with neither '=' nor a value after it ends the list unconsumed.
                int e = sign(r + 1, "=") ? r + 2 : r + 1;
                int[] out = {e};
                Object v = sign(e, "(") ? plist(out) : longValue(e, out);
                if (v == null && e == r + 1) {
                    break;
                }
                // A new frame opens only once the current one has a name, so the first pair shares
                // the frame of the values before it.
                if (st.frames.get(st.frames.size() - 1).containsKey(nameKey)) {
                    st = st.frame();
                }
                st = st.put(nameKey, value(toks.get(r))).put(valueKey, v == null ? "" : v);
                q = v == null ? e : out[0];
            }
            return k.test(st.at(q));
        }

        /**
         * Reads comma-separated LU[.id] [WHERE condition] specs, e.g. lu1.5, lu2 WHERE x = 1 gives
         * (lu1, 5, no condition) and (lu2, "", x = 1).
         */
        private boolean resources(St st, Slot sl, Predicate<St> k) {
            List<Object[]> specs = new ArrayList<>();
            int p = st.pos;
            boolean placeholders = false;
            do {
                if (!specs.isEmpty()) {
                    p++;
                }
                if (!isValue(p)) {
                    return fail(p, "a resource (*, LU or LU.iid)");
                }
                Object lu = value(toks.get(p++));
                Object id = "";
                if (sign(p, ".") && isValue(p + 1)) {
                    id = value(toks.get(p + 1));
                    p += 2;
                }
                Expression where = null;
                if (word(p, "WHERE")) {
                    int s = p + 1;
                    int q = s;
                    int depth = 0;
                    // The condition runs to a comma, TO or FROM outside parentheses, so a FROM
                    // inside a parenthesed sub-select stays part of it; it is cut from the source
                    // text and parsed by SqlExpression.
                    while (q < end && !(depth == 0 && (sign(q, ",") || word(q, "TO") || word(q, "FROM")))) {
                        depth += sign(q, "(") ? 1 : sign(q, ")") ? -1 : 0;
                        q++;
                    }
                    try {
                        where = q == s ? null : SqlExpression.parse(text.substring(toks.get(s).start, toks.get(q - 1).end));
                    } catch (JSQLParserException e) {
                        where = null;
                    }
                    // An empty or unparsable condition fails at the token after WHERE.
                    if (where == null) {
                        return fail(s, "a condition");
                    }
                    p = q;
                }
                placeholders |= !(lu instanceof String) || !(id instanceof String);
                specs.add(new Object[]{lu, id, where});
            } while (sign(p, ","));
            // With a placeholder in place of any LU or id, the slot stores a Deferred that builds
            // the Resources from the function it is later given; otherwise they are built now with
            // values unchanged.
            Object v = placeholders ? (ParserPreparedStatement.Deferred) b -> resources(specs, b) : resources(specs, x -> x);
            return k.test(store(st, sl, v).at(p));
        }

        private static Resources resources(List<Object[]> specs, UnaryOperator<Object> binder) {
            // Each LU and id passes through binder and String.valueOf, so a null from the binder
            // becomes the text null; the condition is kept as it is.
            return new Resources(specs.stream().map(s -> new Resource(String.valueOf(binder.apply(s[0])),
                    String.valueOf(binder.apply(s[1])), (Expression) s[2])).toList());
        }
    }
}
