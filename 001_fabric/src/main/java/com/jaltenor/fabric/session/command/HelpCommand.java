package com.jaltenor.fabric.session.command;

import com.jaltenor.fabric.authentication.PermissionActions;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.command.core.SimpleFabricCommand;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Type;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Scanner;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import org.apache.commons.io.FilenameUtils;

/**
 * Returns a help topic's text line by line, or the sorted topic list when no topic is given.
 */
public class HelpCommand extends SimpleFabricCommand<CommandDefinition.HELP> {
    private static final Log log = Log.a(HelpCommand.class);

    public HelpCommand() {
        super(new String[]{"Topic"}, new Type[]{String.class});
    }

    @Override
    @NotNull
    protected Iterable<Object[]> simpleExecute(FabricSession session, StatementParams<CommandDefinition.HELP> statement) {
        return result(getHelpText(topic(statement.first().string(CommandDefinition.HELP.ALL))));
    }

    private List<Object[]> result(List<String> helpText) {
        return helpText.stream().map(s -> new Object[]{s}).collect(Collectors.toList());
    }

    // Skips the leading command word and joins the remaining words with single spaces
    private String topic(String all) {
        StringBuilder sb = new StringBuilder();
        // "help  Kill   command" gives "Kill command"; "help" alone gives "", which lists the
        // topics.
        int i = 0;
        try (Scanner s = new Scanner(all)) {
            while (s.hasNext()) {
                String ss = s.next();
                if (i > 1) sb.append(" ");
                if(i > 0) sb.append(ss);
                i++;
            }
        }
        return sb.toString();
    }


    /**
     * Top-level files under /help are listed as topics, named without their extension. Files one
     * directory down can be looked up but are not listed. On a name clash the last file put wins.
     * Without a /help resource, both collections stay empty.
     */
    private void loadHelp(List<String> topics, Map<String, File> allTopics) throws URISyntaxException {
        URL url = getClass().getResource("/help");
        if (url != null) {
            File dir = new File(url.toURI());
            for (File nextFile : Objects.requireNonNull(dir.listFiles())) {
                if (!nextFile.isDirectory()) {
                    allTopics.put(nextFile.getName(), nextFile);
                    topics.add(FilenameUtils.removeExtension(nextFile.getName()));
                } else {
                    for (File file : Objects.requireNonNull(nextFile.listFiles())) {
                        allTopics.put(file.getName(), file);
                    }
                }
            }
        }
    }

    private List<String> getHelpText(final String help) {

        List<String> topLevelTopics = new LinkedList<>();
        Map<String, File> allTopics = new HashMap<>();
        try {
            loadHelp(topLevelTopics, allTopics);
        } catch (URISyntaxException e) {
            log.error("Error on Help command - ", e);
            throwHelpException();
        }

        // An empty topic returns the topic names, sorted.
        if (help.isEmpty()) {
            Collections.sort(topLevelTopics);
            return topLevelTopics;
        }

        // Lookup is by lower-cased name plus ".txt": "Kill" finds kill.txt, and "batch process"
        // finds "batch process.txt".
        final String fname = help.toLowerCase() + ".txt";
        if (!allTopics.containsKey(fname)) {
            throwHelpException();
        }
        return LoadFileToList(allTopics.get(fname));
    }

    private List<String> LoadFileToList(File file) {
        try (Scanner s = new Scanner(file)) {
            // Splits on "\n". The "\r" is stripped so CRLF files give the same lines, and tabs
            // become three spaces.
            s.useDelimiter("\n");
            ArrayList<String> list = new ArrayList<>();
            while (s.hasNext()) {
                list.add(s.next().replace("\r", "").replace("\t", "   "));
            }

            return list;
        } catch (FileNotFoundException e) {
            log.error("error loading file " + file.getAbsolutePath(), e);
            throwHelpException();
            // Never reached, since throwHelpException always throws. The return meets Java's
            // definite-return rule.
            return null;
        }
    }

    private void throwHelpException() {
        throw new IllegalArgumentException("No help for this subject");
    }

    @Override
    public Set<PermissionActions> requiredPermissions() {
        return Collections.emptySet();
    }

}
