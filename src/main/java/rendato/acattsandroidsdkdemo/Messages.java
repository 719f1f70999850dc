/*
 * Holds fixed string constants for login, location and recommendation updates, graph, conversation
 * and event control, and message processing, for use by other classes.
 */
package rendato.acattsandroidsdkdemo;

public class Messages {

    /**
     * LOGIN_MESSAGE, START_GRAPH and START_EVENT end with a colon, unlike the other values.
     */
    public static final String LOGIN_MESSAGE = "LD_DETAILS:";
    public static final String LOGIN_MESSAGE_NEW = "LD_DETAILS_NEW:";

    public static final String UPDATE_LOCATION = "update_location";
    public static final String UPDATE_RECCO = "update_recommendation";
    public static final String START_NOTIFICATION = "START_NOTIFICATIONS";
    public static final String LOG_OUT = "logout";
    public static final String END_GRAPH_III = "end_conversation";

    public static final String START_GRAPH = "Start_Graph:";
    public static final String START_EVENT = "Start_Graph1:";
    public static final String FEEDBACK = "feedback";
    /**
     * GET_RECCO and GET_RECCO1 differ only in letter case, so String.equals treats them as
     * distinct values.
     */
    public static final String GET_RECCO = "get_recommendation";
    public static final String GET_RECCO1 = "GET_RECOMMENDATION";
    public static final String START_CONVO = "Start_Convo";

    public static final String END_EVENT = "END_EVENT";
    public static final String END_GRAPH = "End_Graph";
    public static final String END_CONVO = "End_Convo";
    public static final String COMPLETE_EVENT = "COMPLETE_EVENT";

    /**
     * END_GRAPH_I and END_GRAPH likewise differ only in letter case.
     */
    public static final String START_GRAPH_I = "start_graph";
    public static final String END_GRAPH_I = "end_graph";
    public static final String END_GRAPH_I1 = "end_indicator";
    
    public static final String GRAPH_POPUP = "Graph_Popup";

    
    public static final String PROCESS_MESSAGE = "PROCESS_MESSAGE";
    public static final String V2_PROCESS = "V2_PROCESS";

}
