package com.evdevel.project;

/**
 * Thrown by the lock manager when a thread asks for the project lock while it already holds one
 * under the same invoker name.
 */
class OverlappingProjectWorkerLockException extends Exception
{
   OverlappingProjectWorkerLockException(String msg)
   {
      super(msg);
   }
};
