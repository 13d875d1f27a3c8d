package com.evdevel.project;

/**
 * Declared by the lock manager's acquireLock, which throws it no more: a thread that asks for the
 * project lock while it holds it already runs under it. Its callers' catch blocks are kept.
 */
class OverlappingProjectWorkerLockException extends Exception
{
   OverlappingProjectWorkerLockException(String msg)
   {
      super(msg);
   }
};
