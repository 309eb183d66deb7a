package agent.admin;

/** The endpoint a connection lease belongs to (an RTC peer; null for a TLS socket). */
public interface Token {
    /** False once the endpoint lost its direct path; null while unknown. */
    Boolean isDirectPath();
}
