/*
 * An unchecked exception that adds only a fixed serialization version id.
 */
package com.tallatix.vposzmc.util;

public class TimeoutException extends RuntimeException {

    public static final long serialVersionUID = -8078853655388692688L;
}
