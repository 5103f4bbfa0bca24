// A stand-in for youtubedl-android's YoutubeDLRequest, because that library can't be had here;
// com.obsatec.android.proxy.youtubedl finds it by reflection (test class path only).
package com.yausername.youtubedl_android;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A URL and the command-line options given for it, in order; an option without argument has none. */
public class YoutubeDLRequest {

    private final String url;
    private final Map<String, List<String>> options = new LinkedHashMap<>();

    public YoutubeDLRequest(String url) {
        this.url = url;
    }

    public YoutubeDLRequest addOption(String option, String argument) {
        argumentsOf(option).add(argument);
        return this;
    }

    public YoutubeDLRequest addOption(String option, Number argument) {
        argumentsOf(option).add(String.valueOf(argument));
        return this;
    }

    public YoutubeDLRequest addOption(String option) {
        argumentsOf(option);
        return this;
    }

    public String getUrl() {
        return url;
    }

    public boolean hasOption(String option) {
        return options.containsKey(option);
    }

    /** The last argument given to the option, or null. */
    public String getOption(String option) {
        List<String> arguments = options.get(option);
        return arguments == null || arguments.isEmpty() ? null : arguments.get(arguments.size() - 1);
    }

    /** The options and their arguments as a command line, then the URL. */
    public List<String> buildCommand() {
        List<String> command = new ArrayList<>();
        for (Map.Entry<String, List<String>> entry : options.entrySet()) {
            if (entry.getValue().isEmpty()) command.add(entry.getKey());
            for (String argument : entry.getValue()) {
                command.add(entry.getKey());
                command.add(argument);
            }
        }
        command.add(url);
        return command;
    }

    private List<String> argumentsOf(String option) {
        return options.computeIfAbsent(option, key -> new ArrayList<>());
    }
}
