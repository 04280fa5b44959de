/*
 * Syncs a set of experiments into the analytics SDK as conditional user properties under one
 * origin. replaceExperiments checks that the SDK is present, parses every description, then syncs:
 * an empty list clears all active experiments; otherwise active ones whose names are absent from
 * the new set are cleared, and new experiments whose ids are not yet active are set. Setting
 * respects the SDK's per-origin property limit, read once and cached, by evicting the oldest
 * tracked experiments first.
 */
package experiments;

import android.content.Context;

import analytics.AnalyticsConnector;
import analytics.AnalyticsConnector.ConditionalUserProperty;
import util.Lazy;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExperimentManager {

    /**
     * Null until first read by getMaxExperiments, which then caches the SDK's limit for the
     * lifetime of this manager.
     */
    private Integer maxExperiments;
    private final String origin;
    private final Lazy<AnalyticsConnector> analyticsProvider;

    public ExperimentManager(Context context, Lazy<AnalyticsConnector> analyticsProvider, String analyticsMessageOrigin) {
        this.analyticsProvider = analyticsProvider;
        this.origin = analyticsMessageOrigin;
        maxExperiments = null;
    }


    private void setConditionalUserProperty(ConditionalUserProperty replacementExperiment) {
        // Send the experiment to the analytics SDK
        analyticsProvider.get().setConditionalUserProperty(replacementExperiment);
    }


    /**
     * The deque is built from a fresh query, so experiments cleared earlier in the same sync are
     * no longer counted; its head is treated as the oldest. Example with a limit of 2, active [A,
     * B] and new [C]: A is polled and cleared, C is set, leaving [B, C].
     */
    private void addExperiments(List<Experiment> replacementExperiments) {

        // Keep track of experiments who are active, oldest first.
        Deque<ConditionalUserProperty> existingExperiments = new ArrayDeque<>(getActiveExperiments());
        int firebaseExperimentLimit = getMaxExperiments();

        for (Experiment experiment : replacementExperiments) {
            // If we're already at the limit, clear out the oldest experiment.
            while (existingExperiments.size() >= firebaseExperimentLimit) {
                ConditionalUserProperty oldestExistingExperiment = existingExperiments.pollFirst();

                clearExperiment(oldestExistingExperiment.name);
            }

            ConditionalUserProperty conditionalUserProperty = experiment.toConditionalUserProperty(origin);
            setConditionalUserProperty(conditionalUserProperty);

            // Add the new experiment as the most recently created (newest) experiment we're tracking.
            existingExperiments.offer(conditionalUserProperty);
        }
    }

    /**
     * All descriptions are parsed before any SDK call, so a failing description stops the
     * replacement with nothing cleared or set.
     */
    private static List<Experiment> parseExperiments(List<Map<String, String>> experimentDescriptions) throws ExperimentException {
        List<Experiment> replacementExperiments = new ArrayList<>();

        for (Map<String, String> description : experimentDescriptions) {
            replacementExperiments.add(Experiment.fromMap(description));
        }
        return replacementExperiments;
    }

    private List<ConditionalUserProperty> getActiveExperiments() {
        return analyticsProvider.get().getConditionalUserProperties(origin, "");
    }


    /**
     * Returns the replacements whose experiment id is not among the active names, so experiments
     * already active are not set again.
     */
    private ArrayList<Experiment> filterOutNew(List<Experiment> replacementExperiments, Set<String> existingExperimentIds) {
        ArrayList<Experiment> newExperiments = new ArrayList<>();
        for (Experiment replacementExperiment : replacementExperiments) {
            // Already existing experiments don't need to be added.
            if (!existingExperimentIds.contains(replacementExperiment.getExperimentId())) {
                newExperiments.add(replacementExperiment);
            }
        }

        return newExperiments;
    }

    /**
     * Returns the active properties whose name is not a replacement id; these are the ones to
     * clear.
     */
    private ArrayList<ConditionalUserProperty> filterOutExisting(List<ConditionalUserProperty> activeExperiments, Set<String> replacementExperimentIds) {
        ArrayList<ConditionalUserProperty> oldExperiments = new ArrayList<>();
        for (ConditionalUserProperty activeExperiment : activeExperiments) {

            // Existing experiments that will be used in the synced set shouldn't be cleared.
            if (!replacementExperimentIds.contains(activeExperiment.name)) {
                oldExperiments.add(activeExperiment);
            }
        }
        return oldExperiments;
    }

    private int getMaxExperiments() {
        if (maxExperiments == null) {
            maxExperiments = analyticsProvider.get().getMaxUserProperties(origin);
        }
        return maxExperiments;
    }


    private void clearExperiment(String id) {
        analyticsProvider.get().clearConditionalUserProperty(id, null, null);
    }

    private void clearExperiments(Collection<ConditionalUserProperty> inactiveExperiments) {
        for (ConditionalUserProperty inactiveExperiment : inactiveExperiments) {
            clearExperiment(inactiveExperiment.name);
        }
    }

    private void syncExperiments(List<Experiment> replacementExperiments) throws ExperimentException {
        // An empty replacement list means no experiment should stay active.
        if (replacementExperiments.isEmpty()) {
            clearAllExperiments();
            return;
        }

        Set<String> replacementExperimentIds  = new HashSet<>();

        for (Experiment replacementExperiment : replacementExperiments) {
            replacementExperimentIds.add(replacementExperiment.getExperimentId());
        }

        // Clear any undesired existing experiments
        List<ConditionalUserProperty> activeExperiments = getActiveExperiments();
        Set<String> existingExperimentIds = new HashSet<>();
        for (ConditionalUserProperty activeExperiment : activeExperiments) {
            existingExperimentIds.add(activeExperiment.name);
        }

        List<ConditionalUserProperty> oldExperiments = filterOutExisting(activeExperiments, replacementExperimentIds);
        clearExperiments(oldExperiments);

        // Add the new experiments
        List<Experiment> newExperiments = filterOutNew(replacementExperiments, existingExperimentIds);
        addExperiments(newExperiments);
    }


    private void checkAnalyticsAvailable() throws ExperimentException {
        // A null connector is reported as an ExperimentException before any other work.
        if (analyticsProvider.get() == null) {
            throw new ExperimentException("The Analytics SDK is not available. Please check that the Analytics SDK is included in your app dependencies.");
        }
    }

    public void clearAllExperiments() throws ExperimentException {
        checkAnalyticsAvailable();

        clearExperiments(getActiveExperiments());
    }

    public void replaceExperiments(List<Map<String, String>> replacementExperimentDescriptions) throws ExperimentException {
        checkAnalyticsAvailable();

        // Checked after the SDK check, so a missing SDK is reported first even for a null list.
        if (replacementExperimentDescriptions == null) {
            throw new IllegalArgumentException("The replacementExperiments list is null.");
        }

        List<Experiment> replacementExperiments = parseExperiments(replacementExperimentDescriptions);
            syncExperiments(replacementExperiments);
    }
}
