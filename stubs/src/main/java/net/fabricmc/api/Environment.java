// Stand-in for Fabric Loader's Environment annotation, which the game supplies: only what this mod uses.
package net.fabricmc.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class as present only in the given environment. Nothing here strips it.
 */
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.TYPE})
public @interface Environment {
    EnvType value();
}
