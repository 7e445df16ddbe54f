/* Stand-in for the host platform's file system event listener contract, written from its callers in src/main/java. */
package blackboard.cms.events;

/** A listener for the content system's file events, registered at an extension point. */
public interface FileSystemEntryListener
{
  boolean isAsynchronous();
}
