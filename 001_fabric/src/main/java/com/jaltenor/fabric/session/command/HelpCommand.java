/*
 * Answers HELP with text from the /help resource folder, one output row per line. simpleExecute
 * strips the command word to get a topic, and getHelpText has loadHelp index the folder's files by
 * file name. An empty topic lists the top-level topic names; any other topic returns the lines of
 * the matching .txt file. Files in subfolders can be looked up by name but are not listed as
 * topics, and unknown topics or read errors raise IllegalArgumentException.
 */
package com.jaltenor.fabric.session.command;

import com.jaltenor.fabric.authentication.PermissionActions;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.command.core.SimpleFabricCommand;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.validation.constraints.NotNull;

import org.apache.commons.io.FilenameUtils;

public class HelpCommand extends SimpleFabricCommand<CommandDefinition.HELP> {
    private static final Log log = Log.a(HelpCommand.class);

    /**
     * The result has a single String column, Topic.
     */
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
        int i = 0;
        try (Scanner s = new Scanner(all)) {
            while (s.hasNext()) {
                String ss = s.next();
                // Example: 'help kill local' skips 'help', appends 'kill', then ' local', giving
                // 'kill local'; a bare 'help' gives an empty topic.
                if (i > 1) sb.append(" ");
                if(i > 0) sb.append(ss);
                i++;
            }
        }
        return sb.toString();
    }


    /**
     * Fills topics with the top-level file names without their extension, and allTopics with every
     * file, top level and one folder down, keyed by its full name; a later file with the same name
     * replaces the earlier one. A missing /help resource leaves both empty.
     */
    private void loadHelp(List<String> topics, Map<String, Path> allTopics) throws URISyntaxException, IOException {
        URL url = getClass().getResource("/help");
        if (url != null) {
            // inside a jar the folder is read through the jar's file system
            URI uri = url.toURI();
            // Path.of throws FileSystemNotFoundException for a jar URI unless this file system has
            // been created.
            if ("jar".equals(uri.getScheme())) {
                try {
                    FileSystems.newFileSystem(uri, Map.of());
                } catch (FileSystemAlreadyExistsException e) {
                    // opened by an earlier call
                }
            }
            for (Path nextFile : list(Path.of(uri))) {
                if (!Files.isDirectory(nextFile)) {
                    allTopics.put(name(nextFile), nextFile);
                    topics.add(FilenameUtils.removeExtension(name(nextFile)));
                } else {
                    for (Path file : list(nextFile)) {
                        allTopics.put(name(file), file);
                    }
                }
            }
        }
    }

    /**
     * Closes the directory stream after collecting, as Files.list requires.
     */
    private static List<Path> list(Path dir) throws IOException {
        try (Stream<Path> files = Files.list(dir)) {
            return files.collect(Collectors.toList());
        }
    }

    private static String name(Path file) {
        return file.getFileName().toString();
    }

    private List<String> getHelpText(final String help) {

        List<String> topLevelTopics = new LinkedList<>();
        Map<String, Path> allTopics = new HashMap<>();
        try {
            loadHelp(topLevelTopics, allTopics);
        } catch (URISyntaxException | IOException e) {
            log.error("Error on Help command - ", e);
            throwHelpException();
        }

        if (help.isEmpty()) {
            Collections.sort(topLevelTopics);
            return topLevelTopics;
        }

        // Lookup is by the lower-cased topic plus '.txt', so 'KILL' finds kill.txt.
        final String fname = help.toLowerCase() + ".txt";
        if (!allTopics.containsKey(fname)) {
            throwHelpException();
        }
        return LoadFileToList(allTopics.get(fname));
    }

    /**
     * Splits on '\n' and drops '\r', so CRLF files read the same as LF files, and expands each tab
     * to three spaces.
     */
    private List<String> LoadFileToList(Path file) {
        try (Scanner s = new Scanner(file)) {
            s.useDelimiter("\n");
            ArrayList<String> list = new ArrayList<>();
            while (s.hasNext()) {
                list.add(s.next().replace("\r", "").replace("\t", "   "));
            }

            return list;
        } catch (IOException e) {
            log.error("error loading file " + file.toAbsolutePath(), e);
            throwHelpException();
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
