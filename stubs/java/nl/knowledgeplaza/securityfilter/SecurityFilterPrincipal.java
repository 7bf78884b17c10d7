package nl.knowledgeplaza.securityfilter;

import java.security.Principal;

/**
 * Stand-in for the knowledgeplaza security filter's principal: the signed-in
 * user that the filter hands to the request.
 */
public interface SecurityFilterPrincipal extends Principal {
}
