package valvadex.agent.trace.body;

import valvadex.agent.conf.ConfTrace;

/**
 * Content-Type checker.
 * Determines if a Content-Type should be captured based on configurable allowed types and prefixes.
 */
public class ContentTypeChecker {

    /**
     * Check if the given Content-Type is allowed for capture.
     * Uses textual checks: case-insensitive, strips parameters (after ;), and supports wildcard prefix matching.
     *
     * @param contentType raw Content-Type header value (e.g., "application/json; charset=UTF-8")
     * @return true if the content type should be captured
     */
    public static boolean checkAllowed(String contentType) {
        // Null or empty header means the body is never captured.
        if (contentType == null || contentType.length() == 0) {
            return false;
        }

        // Strip parameters after semicolon
        String ct = contentType;
        int semicolon = ct.indexOf(';');
        // Only strips when ';' is past index 0, so a value starting with ';' is compared whole.
        if (semicolon > 0) {
            ct = ct.substring(0, semicolon);
        }
        ct = ct.trim().toLowerCase();

        // An empty or missing allow list disables capture entirely.
        String[] types = ConfTrace.trace_http_body_content_types;
        if (types == null || types.length == 0) {
            return false;
        }

        for (int i = 0; i < types.length; i++) {
            // Entries are trimmed and lowercased on every call, so config case and spacing do not
            // matter.
            String pattern = types[i].trim().toLowerCase();
            if (pattern.endsWith("/*")) {
                // Prefix matching: "text/*" matches "text/plain", "text/html", etc.
                String prefix = pattern.substring(0, pattern.length() - 1); // "text/"
                if (ct.startsWith(prefix)) {
                    return true;
                }
            } else {
                // Exact matching
                if (ct.equals(pattern)) {
                    return true;
                }
            }
        }
        return false;
    }
}
