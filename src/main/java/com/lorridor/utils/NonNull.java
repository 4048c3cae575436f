package com.lorridor.utils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a field, method result, parameter or local whose value is never null.
 */
@Target({ ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.LOCAL_VARIABLE })
public @interface NonNull
{
}
