package jp.co.selrolix.moraroid.json;

import java.util.Map;

/**
 * Chooses the class that a parsed JSON map at a given path becomes.
 */
public interface ClassLocator {
    Class<?> locate(Map<?, ?> map, Path path) throws ClassNotFoundException;
}
