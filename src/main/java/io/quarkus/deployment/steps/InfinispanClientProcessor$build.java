/*
 * Fills one Properties object with Hot Rod client settings: inline XML cache configurations, a
 * template name for the models cache, the marshaller instance, and three .proto schemas keyed by
 * file name. deploy only names the step and sizes the scratch array, and deploy_0 does all the
 * work, using results slots in place of local variables. The value stored under "proxykey64" is
 * read back by ArcProcessor$initializeContainer and cast to BeanContainerListener, so this task
 * has to run before that one. A value of any other type fails there with ClassCastException, which
 * that task wraps in IllegalStateException.
 */
package io.quarkus.deployment.steps;

import io.quarkus.infinispan.client.runtime.InfinispanRecorder;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;

import java.util.Map;
import java.util.Properties;

import org.infinispan.commons.marshall.ProtoStreamMarshaller;

/**
 * Startup task that assembles the Hot Rod client settings for two indexed local caches and one
 * template-based cache. It passes them to InfinispanRecorder.configureInfinispan and publishes the
 * result under "proxykey64" so later tasks can read it from the StartupContext.
 */
public class InfinispanClientProcessor$build implements StartupTask {
  /**
   * Runs entirely on the calling thread and returns only after the recorder's result is stored;
   * neither method catches anything, so an exception from deploy_0 reaches the caller unwrapped.
   */
  @Override
  public void deploy(StartupContext startupContext) {
    // The step name is recorded before deploy_0 runs, so any failure inside it happens while this
    // name is the current one.
    startupContext.setCurrentBuildStepName("InfinispanClientProcessor.build");
    // Five slots are needed because deploy_0 writes indices 0 through 4: the recorder, the
    // marshaller and its alias, and the properties and their alias. A smaller array fails with
    // ArrayIndexOutOfBoundsException.
    deploy_0(startupContext, new Object[5]);
  }

  /**
   * Every slot of results is written before it is read, so only the array's length of at least
   * five matters, never its contents. The order is fixed: the properties and the marshaller are
   * complete before the recorder is called, and nothing is added after that call.
   */
  public void deploy_0(StartupContext startupContext, Object[] results) {
    // Properties is a Hashtable, so every put below rejects a null key or value with
    // NullPointerException; all values here are literal strings or the marshaller. It is filled
    // through the raw Map type so the marshaller, which is not a String, can be stored;
    // getProperty returns null for that entry and only get sees it. Keys take two shapes:
    // "infinispan.client.hotrod.cache.<cache name>.<setting>" and
    // "infinispan.client.hotrod.protofile.<schema file name>".
    results[3] = new Properties();

    // The marshaller goes into the properties as an instance under
    // "infinispan.client.hotrod.marshaller", not as a class name. The three protofile entries give
    // it decision.proto for the trusty model types, plus message-wrapping.proto and query.proto
    // for remote queries.
    results[1] = new ProtoStreamMarshaller();

    // It is this alias in results[2], not results[1], that is later put under
    // "infinispan.client.hotrod.marshaller"; results[1] is not read again after this line, and
    // both slots name the same marshaller object.
    results[2] = results[1];

    ((Map)results[3]).put("infinispan.client.hotrod.cache.explainability-results.configuration",
        "<infinispan><cache-container statistics=\"true\" shutdown-hook=\"DEFAULT\"><local-cache name=\"explainability-results\"><indexing><property name=\"default.directory_provider\">local-heap</property><indexed-entities><indexed-entity>org.kie.kogito.trusty.storage.api.model.ExplainabilityResult</indexed-entity><indexed-entity>org.kie.kogito.trusty.storage.api.model.Saliency</indexed-entity><indexed-entity>org.kie.kogito.trusty.storage.api.model.FeatureImportance</indexed-entity></indexed-entities></indexing></local-cache></cache-container></infinispan>");

    ((Map)results[3]).put("infinispan.client.hotrod.protofile.decision.proto", "package org.kie.kogito.trusty.storage.api.model;\n" +
        "\n" +
        "/* @Indexed */\n" +
        "message Decision {\n" +
        "\n" +
        "    /* @Field(store = Store.YES) */\n" +
        "    optional string executionType = 1;\n" +
        "\n" +
        "    /* @Field(store = Store.YES) */\n" +
        "    optional string executionId = 2;\n" +
        "\n" +
        "    /* @Field(store = Store.YES) */\n" +
        "    optional string sourceUrl = 3;\n" +
        "\n" +
        "    /* @Field(store = Store.YES) \n" +
        "     * @SortableField\n" +
        "     */\n" +
        "    optional int64 executionTimestamp = 4;\n" +
        "\n" +
        "    /* @Field(store = Store.YES) */\n" +
        "    optional bool hasSucceeded = 5;\n" +
        "\n" +
        "    /* @Field(store = Store.YES) */\n" +
        "    optional string executorName = 6;\n" +
        "\n" +
        "    /* @Field(store = Store.YES) */\n" +
        "    optional string executedModelName = 7;\n" +
        "\n" +
        "    /* @Field(store = Store.YES) */\n" +
        "    optional string executedModelNamespace = 8;\n" +
        "\n" +
        "    /* @Field(store = Store.YES) */\n" +
        "    repeated DecisionInput inputs = 9;\n" +
        "\n" +
        "    /* @Field(store = Store.YES) */\n" +
        "    repeated DecisionOutcome outcomes = 10;\n" +
        "}\n" +
        "\n" +
        "/* @Indexed */\n" +
        "message DecisionInput {\n" +
        "    /* @Field(store = Store.YES) */\n" +
        "    optional string id = 1;\n" +
        "\n" +
        "    /* @Field(store = Store.YES) */\n" +
        "    optional string name = 2;\n" +
        "\n" +
        "    /* @Field(store = Store.YES) */\n" +
        "    optional TypedVariable value = 3;\n" +
        "}\n" +
        "\n" +
        "/* @Indexed */\n" +
        "message DecisionOutcome {\n" +
        "    /* @Field(store = Store.YES) */\n" +
        "    optional string outcomeId = 1;\n" +
        "\n" +
        "    /* @Field(store = Store.YES) */\n" +
        "    optional string outcomeName = 2;\n" +
        "\n" +
        "    /* @Field(store = Store.YES) */\n" +
        "    optional string evaluationStatus = 3;\n" +
        "\n" +
        "    /* @Field(store = Store.YES) */\n" +
        "    optional TypedVariable outcomeResult = 4;\n" +
        "\n" +
        "    /* @Field(store = Store.YES) */\n" +
        "    repeated TypedVariable outcomeInputs = 5;\n" +
        "\n" +
        "    /* @Field(store = Store.YES) */\n" +
        "    repeated ExecutionMessage messages = 6;\n" +
        "}\n" +
        "\n" +
        "/*\n" +
        "  This definition corresponds to org.kie.kogito.trusty.storage.api.model.Message model,\n" +
        "  but it's not named Message as a workaround for an error in infinispan protostream library:\n" +
        "  using the Message name throws an exception during serialization.\n" +
        " */\n" +
        "/* @Indexed */\n" +
        "message ExecutionMessage {\n" +
        "    /* @Field(store = Store.YES) */\n" +
        "    optional string level = 1;\n" +
        "\n" +
        "    /* @Field(store = Store.YES) */\n" +
        "    optional string category = 2;\n" +
        "\n" +
        "    /* @Field(store = Store.YES) */\n" +
        "    optional string type = 3;\n" +
        "\n" +
        "    /* @Field(store = Store.YES) */\n" +
        "    optional string sourceId = 4;\n" +
        "\n" +
        "    /* @Field(store = Store.YES) */\n" +
        "    optional string text = 5;\n" +
        "\n" +
        "    /* @Field(store = Store.YES) */\n" +
        "    optional MessageExceptionField exception = 6;\n" +
        "}\n" +
        "\n" +
        "/* @Indexed */\n" +
        "message ExplainabilityResult {\n" +
        "    /* @Field(store = Store.YES) */\n" +
        "    optional string executionId = 1;\n" +
        "\n" +
        "    /* @Field(store = Store.YES) */\n" +
        "    optional string status = 2;\n" +
        "\n" +
        "    /* @Field(store = Store.YES) */\n" +
        "    optional string statusDetails = 3;\n" +
        "\n" +
        "    /* @Field(store = Store.YES) */\n" +
        "    repeated Saliency saliencies = 4;\n" +
        "}\n" +
        "\n" +
        "/* @Indexed */\n" +
        "message FeatureImportance {\n" +
        "    /* @Field(store = Store.YES) */\n" +
        "    optional string featureName = 1;\n" +
        "\n" +
        "    /* @Field(store = Store.YES) */\n" +
        "    optional double score = 2;\n" +
        "}\n" +
        "\n" +
        "/* @Indexed */\n" +
        "message MessageExceptionField {\n" +
        "    /* @Field(store = Store.YES) */\n" +
        "    optional string className = 1;\n" +
        "\n" +
        "    /* @Field(store = Store.YES) */\n" +
        "    optional string message = 2;\n" +
        "\n" +
        "    /* @Field(store = Store.YES) */\n" +
        "    optional MessageExceptionField cause = 3;\n" +
        "}\n" +
        "\n" +
        "/* @Indexed */\n" +
        "message Saliency {\n" +
        "    /* @Field(store = Store.YES) */\n" +
        "    optional string outcomeId = 1;\n" +
        "\n" +
        "    /* @Field(store = Store.YES) */\n" +
        "    optional string outcomeName = 2;\n" +
        "\n" +
        "    /* @Field(store = Store.YES) */\n" +
        "    repeated FeatureImportance featureImportance = 3;\n" +
        "}\n" +
        "\n" +
        "/* @Indexed */\n" +
        "message TypedVariable {\n" +
        "    /* @Field(store = Store.YES) */\n" +
        "    optional string kind = 1;\n" +
        "\n" +
        "    /* @Field(store = Store.YES) */\n" +
        "    optional string name = 2;\n" +
        "\n" +
        "    /* @Field(store = Store.YES) */\n" +
        "    optional string typeRef = 3;\n" +
        "\n" +
        "    /* @Field(store = Store.YES) */\n" +
        "    optional string value = 4;\n" +
        "\n" +
        "    /* @Field(store = Store.YES) */\n" +
        "    repeated TypedVariable components = 5;\n" +
        "}\n" +
        "\n" +
        "/* @Indexed */\n" +
        "message DMNModelWithMetadata {\n" +
        "    /* @Field(store = Store.YES) */\n" +
        "    optional string groupId = 1;\n" +
        "\n" +
        "    /* @Field(store = Store.YES) */\n" +
        "    optional string artifactId = 2;\n" +
        "\n" +
        "    /* @Field(store = Store.YES) */\n" +
        "    optional string modelVersion = 3;\n" +
        "\n" +
        "    /* @Field(store = Store.YES) */\n" +
        "    optional string dmnVersion = 4;\n" +
        "\n" +
        "    /* @Field(store = Store.YES) */\n" +
        "    optional string name = 5;\n" +
        "\n" +
        "    /* @Field(store = Store.YES) */\n" +
        "    optional string namespace = 6;\n" +
        "\n" +
        "    /* @Field(store = Store.YES) */\n" +
        "    optional string model = 7;\n" +
        "}");

    ((Map)results[3]).put("infinispan.client.hotrod.protofile.org/infinispan/protostream/message-wrapping.proto",
        "syntax = \"proto3\";\n" +
            "\n" +
            "package org.infinispan.protostream;\n" +
            "\n" +
            "/**\n" +
            " * Protobuf messages do not indicate their message type or structure. Readers of protobuf data streams are expected to\n" +
            " * know in advance what message type to expect next in the stream. Also, the wire format is not self-delimiting so the\n" +
            " * length of the next message must be computed based on the known schema so that not too much nor too little is read.\n" +
            " * This is particularly important if a sequence multiple messages are contained in a stream. A detailed explanation is\n" +
            " * offered here: https://developers.google.com/protocol-buffers/docs/techniques#streaming\n" +
            " * <p>\n" +
            " * WrappedMessage solves this problem of self-describing messages by allowing the stream reader to detect\n" +
            " * the type of the message. Still, only the type name (or type id) is provided but the actual schema is not provided as\n" +
            " * it would not be efficient to carry so much information over the wire with each message. The application is expected\n" +
            " * to have knowledge of the schema and use it once it learns the type.\n" +
            " * <p>\n" +
            " * This is similar to 'google.protobuf.Any' but is also able to handle scalars not just messages.\n" +
            " *\n" +
            " * @TypeId(0)\n" +
            " */\n" +
            "message WrappedMessage {\n" +
            "\n" +
            "   // Exactly one of the following fields is used if the wrapped value is a primitive (scalar) type.\n" +
            "   oneof scalarOrMessage {\n" +
            "      double wrappedDouble = 1;\n" +
            "      float wrappedFloat = 2;\n" +
            "      int64 wrappedInt64 = 3;\n" +
            "      uint64 wrappedUInt64 = 4;\n" +
            "      int32 wrappedInt32 = 5;\n" +
            "      fixed64 wrappedFixed64 = 6;\n" +
            "      fixed32 wrappedFixed32 = 7;\n" +
            "      bool wrappedBool = 8;\n" +
            "      string wrappedString = 9;\n" +
            "      bytes wrappedBytes = 10;\n" +
            "      uint32 wrappedUInt32 = 11;\n" +
            "      sfixed32 wrappedSFixed32 = 12;\n" +
            "      sfixed64 wrappedSFixed64 = 13;\n" +
            "      sint32 wrappedSInt32 = 14;\n" +
            "      sint64 wrappedSInt64 = 15;\n" +
            "\n" +
            "      /** There is no native char type in protobuf so it is mapped to int32. */\n" +
            "      int32 wrappedChar = 20;\n" +
            "\n" +
            "      /** There is no native short type in protobuf so it is mapped to int32. */\n" +
            "      int32 wrappedShort = 21;\n" +
            "\n" +
            "      /** There is no native byte type in protobuf so it is mapped to int32. */\n" +
            "      int32 wrappedByte = 22;\n" +
            "\n" +
            "      /** There is no native Date type in protobuf so it is mapped to int64 (milliseconds). */\n" +
            "      int64 wrappedDateMillis = 23;\n" +
            "\n" +
            "      /** There is no native Instant type in protobuf so it is mapped to an int64 (seconds) + and int32 (nanoseconds). */\n" +
            "      int64 wrappedInstantSeconds = 24;\n" +
            "\n" +
            "      /** The nanoseconds of the Instant. */\n" +
            "      int32 wrappedInstantNanos = 25;\n" +
            "\n" +
            "      /**\n" +
            "       * This is used if the wrapped value is an enum.\n" +
            "       */\n" +
            "      int32 wrappedEnum = 18;\n" +
            "\n" +
            "      /**\n" +
            "       * Stores the message's protobuf encoded bytes if the wrapped value is a message type.\n" +
            "       */\n" +
            "      bytes wrappedMessage = 17;\n" +
            "   }\n" +
            "\n" +
            "   /**\n" +
            "    * Stores the fully qualified type name or numeric type id. This is not used for primitve types, only for message or\n" +
            "    * enum types.\n" +
            "    */\n" +
            "   oneof typeNameOrId {\n" +
            "\n" +
            "      /**\n" +
            "       * Stores the fully qualified type name if the wrapped value is a message or an enum type.\n" +
            "       */\n" +
            "      string wrappedDescriptorFullName = 16;\n" +
            "\n" +
            "      /**\n" +
            "       * This is used as an alternative to wrappedDescriptorFullName if a unique id was assigned to the type with the\n" +
            "       * TypeId annotation. Values in the range 0..65535 are reserved for internal use by Protostream and other projects\n" +
            "       * from the Infinispan organisation.\n" +
            "       */\n" +
            "      uint32 wrappedDescriptorId = 19;\n" +
            "   }\n" +
            "}\n" +
            "\n" +
            "\n" +
            "//todo [jsmith] how do we handle arrays and collections?\n");
    ((Map)results[3]).put("infinispan.client.hotrod.cache.models.template_name", "org.infinispan.LOCAL");

    ((Map)results[3]).put("infinispan.client.hotrod.marshaller", results[2]);

    ((Map)results[3]).put("infinispan.client.hotrod.cache.decisions.configuration",
        "<infinispan><cache-container statistics=\"true\" shutdown-hook=\"DEFAULT\"><local-cache name=\"decisions\"><indexing><property name=\"default.directory_provider\">local-heap</property><indexed-entities><indexed-entity>org.kie.kogito.trusty.storage.api.model.Decision</indexed-entity><indexed-entity>org.kie.kogito.trusty.storage.api.model.DecisionInput</indexed-entity><indexed-entity>org.kie.kogito.trusty.storage.api.model.DecisionOutcome</indexed-entity><indexed-entity>org.kie.kogito.trusty.storage.api.model.ExecutionMessage</indexed-entity><indexed-entity>org.kie.kogito.trusty.storage.api.model.MessageExceptionField</indexed-entity><indexed-entity>org.kie.kogito.trusty.storage.api.model.TypedVariable</indexed-entity></indexed-entities></indexing></local-cache></cache-container></infinispan>");

    ((Map)results[3]).put("infinispan.client.hotrod.protofile.org/infinispan/query/remote/client/query.proto",
        "/**********************************************************************************************************************\n" +
            " *                                  REMOTE QUERY RELATED PROTOBUF DEFINITIONS                                         *\n" +
            " *                                                                                                                    *\n" +
            " *         Allocated TypeId range is: [4400 .. 4599] (see org.infinispan.commons.marshall.ProtoStreamTypeIds)         *\n" +
            " *         Actually used range is: [4400 .. 4403]                                                                     *\n" +
            " *********************************************************************************************************************/\n" +
            "\n" +
            "import \"org/infinispan/protostream/message-wrapping.proto\";\n" +
            "\n" +
            "package org.infinispan.query.remote.client;\n" +
            "\n" +
            "/**\n" +
            " * @TypeId(4400)\n" +
            " */\n" +
            "message QueryRequest {\n" +
            "\n" +
            "   /**\n" +
            "    * The query string, in Infinispan's query language aka Ickle (a JP-QL micro-subset with full-text enhancements).\n" +
            "    */\n" +
            "   required string queryString = 1;\n" +
            "\n" +
            "   /**\n" +
            "    * The number of matching results to skip before the first returned result.\n" +
            "    */\n" +
            "   optional int64 startOffset = 3;\n" +
            "\n" +
            "   /**\n" +
            "    * Maximum number of matching results to return.\n" +
            "    */\n" +
            "   optional int32 maxResults = 4;\n" +
            "\n" +
            "   /**\n" +
            "    * Multiple, optional, named parameters. Each name must occur only once.\n" +
            "    */\n" +
            "   repeated NamedParameter namedParameters = 5;\n" +
            "\n" +
            "   message NamedParameter {\n" +
            "\n" +
            "      /**\n" +
            "       * Parameter unique name.\n" +
            "       */\n" +
            "      required string name = 1;\n" +
            "\n" +
            "      /**\n" +
            "       * Parameter value.\n" +
            "       */\n" +
            "      required org.infinispan.protostream.WrappedMessage value = 2;\n" +
            "   }\n" +
            "\n" +
            "   /**\n" +
            "    * EXPERIMENTAL! DO NOT USE! This is the query mode (FETCH / BROADCAST), currently represented as string,\n" +
            "    * but it will be renamed / refactored into an enum, eventually with more possible values, one additional\n" +
            "    * possibility would be NON_INDEXED to force querying without using the index.\n" +
            "    */\n" +
            "   optional string indexedQueryMode = 6;\n" +
            "}\n" +
            "\n" +
            "/**\n" +
            " * @TypeId(4401)\n" +
            " */\n" +
            "message QueryResponse {\n" +
            "\n" +
            "   /**\n" +
            "    * The number of returned results.\n" +
            "    */\n" +
            "   required int32 numResults = 1;\n" +
            "\n" +
            "   /**\n" +
            "    * Indicates presence and size of projections.\n" +
            "    *\n" +
            "    *      0 - no projection\n" +
            "    * 1 .. N - projection with N components\n" +
            "    *    < 0 - illegal value\n" +
            "    */\n" +
            "   required int32 projectionSize = 2;\n" +
            "\n" +
            "   /**\n" +
            "    * The list of matching results. The size should be either numResults, if no projections are used, or numResults *\n" +
            "    * projectionSize otherwise. If projections are used, then each group of projectionSize consecutive elements\n" +
            "    * represent together a row from the result. We use this simple schema in order to avoid bi-dimensional arrays when\n" +
            "    * projections are present.\n" +
            "    */\n" +
            "   repeated org.infinispan.protostream.WrappedMessage results = 3;\n" +
            "\n" +
            "   /**\n" +
            "    * Total number of results that match the query. This is usually larger than numResults due to\n" +
            "    * QueryRequest.startOffset and QueryRequest.maxResults.\n" +
            "    */\n" +
            "   required int64 totalResults = 4;\n" +
            "}\n" +
            "\n" +
            "/**\n" +
            " * @TypeId(4402)\n" +
            " */\n" +
            "message FilterResult {\n" +
            "\n" +
            "   optional bytes instance = 1;\n" +
            "\n" +
            "   repeated org.infinispan.protostream.WrappedMessage projection = 2;\n" +
            "\n" +
            "   repeated org.infinispan.protostream.WrappedMessage sortProjection = 3;\n" +
            "}\n" +
            "\n" +
            "/**\n" +
            " * @TypeId(4403)\n" +
            " */\n" +
            "message ContinuousQueryResult {\n" +
            "\n" +
            "   enum ResultType {\n" +
            "      LEAVING = 0;\n" +
            "      JOINING = 1;\n" +
            "      UPDATED = 2;\n" +
            "   }\n" +
            "\n" +
            "   required ResultType resultType = 1;\n" +
            "\n" +
            "   required bytes key = 2;\n" +
            "\n" +
            "   /* Only present if resultType is JOINING or UPDATED and 'projection' field is missing */\n" +
            "   optional bytes value = 3;\n" +
            "\n" +
            "   /* Only present if resultType is JOINING or UPDATED and 'value' field is missing */\n" +
            "   repeated org.infinispan.protostream.WrappedMessage projection = 4;\n" +
            "}\n");

    // results[4] is another reference to the same Properties object, not a copy, so it carries
    // every entry put above.
    results[4] = results[3];

    // The recorder is created only after the properties are complete.
    results[0] = new InfinispanRecorder();

    // The value returned by configureInfinispan is stored under "proxykey64", the key later tasks
    // must use to read it.
    startupContext.putValue("proxykey64", ((InfinispanRecorder)results[0]).configureInfinispan(
        (Properties)results[4]));
  }
}
