// Part of the back-end stand-in (see BackEndStandIn): the node's live-stream API
// ({node}/api/v1/eid/{eventId}/live-stream/{id}/..., and .../log/live-stream/{id}/reactions) for
// the live streams of sample/live_streams.json: questions, viewers, claps and polls, with the
// signals the node sends about them. startPoll and closePoll stand in for the organiser.
package com.prirero.backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import okhttp3.mockwebserver.MockResponse;

public class LiveStreams {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final ObjectNode streams;
    private final SignalSockets signals;
    /** The person document of an auth key, or null for an unknown key. */
    private final Function<String, JsonNode> personOfAuthKey;
    private final Map<String, ArrayNode> questions = new ConcurrentHashMap<>();
    private final Map<String, ObjectNode> viewers = new ConcurrentHashMap<>();
    private final Map<String, Integer> claps = new ConcurrentHashMap<>();
    /** Running poll of each stream, and each voter's answer in it. */
    private final Map<String, ObjectNode> polls = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> votes = new ConcurrentHashMap<>();

    public LiveStreams(File sampleDir, SignalSockets signals, Function<String, JsonNode> personOfAuthKey)
            throws IOException {
        this.streams = (ObjectNode) MAPPER.readTree(new File(sampleDir, "live_streams.json"));
        this.signals = signals;
        this.personOfAuthKey = personOfAuthKey;
    }

    /** Handles eid/{eventId}/... after {node}/api/v1/; null when the path is not a live-stream call. */
    MockResponse handle(String method, List<String> path, JsonNode body, String authKey) {
        boolean reactions = path.size() == 4 && path.get(0).equals("log") && path.get(1).equals("live-stream")
                && path.get(3).equals("reactions");
        if (!reactions && (path.isEmpty() || !path.get(0).equals("live-stream") || path.size() < 2)) {
            return null;
        }
        String id = path.get(reactions ? 2 : 1);
        if (!streams.has(id)) {
            return BackEndStandIn.error(404, "not_found", "No live stream " + id);
        }
        JsonNode person = personOfAuthKey.apply(authKey);
        if (person == null) {
            return BackEndStandIn.error(401, "unauthorized", "Unknown auth key");
        }
        String call = reactions ? "reactions" : String.join("/", path.subList(2, path.size()));
        String name = person.path("name").asText((person.path("first_name").asText("") + " " + person.path("last_name").asText("")).trim());
        switch (method + " " + call) {
            case "GET ":
                return BackEndStandIn.json(200, session(id));
            case "GET initial-state":
                return BackEndStandIn.json(200, MAPPER.createObjectNode()
                        .<ObjectNode>set("reactions", reactionsOf(id))
                        .<ObjectNode>set("viewers", viewersOf(id))
                        .<ObjectNode>set("qna", questionsOf(id))
                        .set("pollState", pollState(id, person)));
            case "GET questions":
                return BackEndStandIn.json(200, questionsOf(id));
            case "POST questions": {
                boolean anonymous = body.path("anonymous").asBoolean(false);
                questionsOf(id).add(MAPPER.createObjectNode()
                        .put("_id", "question_" + UUID.randomUUID())
                        .put("status", "pending")
                        .put("participant", anonymous ? null : name)
                        .put("picture", anonymous ? null : person.path("picture").asText(null))
                        .put("question", body.path("question").asText()));
                signals.signal(type("liveStream/" + id + "/questions"));
                return BackEndStandIn.json(201, MAPPER.createObjectNode().put("ok", true));
            }
            case "GET reactions":
                return BackEndStandIn.json(200, reactionsOf(id));
            case "POST reactions":
                claps.merge(id, Math.max(0, body.path("claps").asInt()), Integer::sum);
                return BackEndStandIn.json(200, reactionsOf(id));
            case "POST start-watching":
            case "POST stop-watching": {
                ObjectNode watching = viewers.computeIfAbsent(id, key -> MAPPER.createObjectNode());
                String pid = person.path("_id").asText();
                if (call.equals("start-watching")) {
                    watching.set(pid, MAPPER.createObjectNode().put("pid", pid)
                            .put("name", name)
                            .put("picture", person.path("picture").asText(null)));
                } else {
                    watching.remove(pid);
                }
                ObjectNode interaction = MAPPER.createObjectNode().set("viewers", viewersOf(id));
                signals.signal(interaction.deepCopy().put("type", "liveStream/" + id + "/interactions"));
                return BackEndStandIn.json(200, interaction);
            }
            default:
                if (method.equals("POST") && path.size() == 4 && path.get(2).equals("poll")) {
                    return vote(id, path.get(3), person.path("_id").asText(), body.path("answerId").asText());
                }
                return BackEndStandIn.error(404, "not_found", call);
        }
    }

    /** Starts the stream's sample poll, as its organiser would; returns the execution id. */
    public String startPoll(String id) {
        ObjectNode poll = ((ObjectNode) streams.path(id).path("poll")).deepCopy();
        polls.put(id, poll);
        votes.put(id, new ConcurrentHashMap<>());
        signals.signal(type(id + "/poll/executed").set("pollExecution", poll));
        return poll.path("_id").asText();
    }

    /** The claps given to a live stream so far. */
    public int claps(String id) {
        return claps.getOrDefault(id, 0);
    }

    public void closePoll(String id) {
        polls.remove(id);
        signals.signal(type(id + "/poll/closed"));
    }

    private MockResponse vote(String id, String executionId, String pid, String answerId) {
        ObjectNode poll = polls.get(id);
        if (poll == null || !poll.path("_id").asText().equals(executionId)) {
            return BackEndStandIn.error(409, "poll_closed", "No running poll " + executionId);
        }
        votes.get(id).put(pid, answerId);
        ObjectNode results = resultsOf(id);
        signals.signal(type(id + "/poll/results/" + executionId).set("results", results));
        ObjectNode execution = poll.deepCopy();
        for (JsonNode answer : execution.withArray("answers")) {
            ((ObjectNode) answer).put("votes", results.path(answer.path("id").asText()).asInt());
        }
        return BackEndStandIn.json(200, execution);
    }

    private ObjectNode session(String id) {
        ObjectNode session = ((ObjectNode) streams.get(id)).deepCopy();
        session.remove("poll");
        return session;
    }

    private ArrayNode questionsOf(String id) {
        return questions.computeIfAbsent(id, key -> MAPPER.createArrayNode());
    }

    private ObjectNode reactionsOf(String id) {
        return MAPPER.createObjectNode().put("claps", claps.getOrDefault(id, 0));
    }

    private ObjectNode viewersOf(String id) {
        ArrayNode participants = MAPPER.createArrayNode();
        viewers.getOrDefault(id, MAPPER.createObjectNode()).elements().forEachRemaining(participants::add);
        return MAPPER.createObjectNode().<ObjectNode>set("participants", participants)
                .put("length", participants.size()).put("count", participants.size());
    }

    private ObjectNode pollState(String id, JsonNode person) {
        ObjectNode poll = polls.get(id);
        if (poll == null) {
            return null;
        }
        String answer = votes.get(id).get(person.path("_id").asText());
        ObjectNode state = MAPPER.createObjectNode().<ObjectNode>set("pollExecution", poll).put("userAnswer", answer);
        return answer == null ? state : state.set("results", resultsOf(id));
    }

    private ObjectNode resultsOf(String id) {
        ObjectNode results = MAPPER.createObjectNode();
        for (JsonNode answer : polls.get(id).path("answers")) {
            results.put(answer.path("id").asText(), 0);
        }
        votes.get(id).values().forEach(answer -> results.put(answer, results.path(answer).asInt() + 1));
        return results;
    }

    private static ObjectNode type(String type) {
        return MAPPER.createObjectNode().put("type", type);
    }
}
