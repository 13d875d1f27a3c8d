/*
 * Wraps one project database file, held in the inherited database field and handed out through
 * getDatabase. The constructor and openDatabase each create a NamedDatabase. connect and reconnect
 * both go through openDatabase, which swaps in the new file and connects it only when it is not
 * already open. configure applies read-only mode, for monthly databases only, before connecting.
 */
package com.evdevel.awrserver.registry;

import com.evdevel.ConfigurationException;
import com.evdevel.db.MonthlyDatabase;
import com.evdevel.db.DatabaseContainer;
import com.evdevel.db.NamedDatabase;
import com.evdevel.db.ProjectDbApi;

public class ProjectConnection extends DatabaseContainer
{
   public ProjectConnection(String databaseFile)
   {
      database = new NamedDatabase(databaseFile);
   }

   @Override
   public void removeDataRange(String database, int begin, int end) {}

   public void configure(boolean readOnly, boolean connect) throws ConfigurationException
   {
      if (database instanceof MonthlyDatabase)
         ((MonthlyDatabase) database).setReadOnly(readOnly);
      database.connect(connect);
   }

   void reconnect(String databaseFile) throws ConfigurationException
   {
      openDatabase(databaseFile);
   }

   boolean isOpen() { return database.isReady(); }

   void connect(String filename) throws ConfigurationException 
   {
      openDatabase(filename);
   }

   private void openDatabase(String databaseFile) throws ConfigurationException
   {
      if(database == null)
         database = new NamedDatabase(databaseFile);
      else
      {
         // The old database is closed before it is replaced, so a reconnect does not leave the
         // previous file open. Its read-only mode carries over to the new one.
         boolean readOnly = database.isReadOnly();
         database.close();
         NamedDatabase reopened = new NamedDatabase(databaseFile);
         reopened.setReadOnly(readOnly);
         database = reopened;
      }

      // Connects with true only when the database reports it is not open, so an open one is not
      // connected a second time.
      if(!database.isOpen())
         database.connect(true);
   }

   public void close()
   {
      database.close();
   }

   @Override
   public ProjectDbApi getDatabase()
   {
      return database;
   }
}
