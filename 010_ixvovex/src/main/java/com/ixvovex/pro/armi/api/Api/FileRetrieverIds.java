/*
 * Holds the shared numbering for the file retriever's remote calls. Each method gets a numeric id
 * and a MethodInfo that pairs that id with the method's name. Each method also gets tables of
 * argument names and argument slot numbers. The stub and the skeleton both read these nested
 * constants, so a call encoded on one side is decoded with the same id and slots on the other. The
 * Methods array is ordered so that each entry's position equals its id, which lets callers index
 * it directly. getMethodInfo builds a name index on first use and answers later lookups from it.
 */
package com.ixvovex.pro.armi.api.Api;

import com.ixvovex.armi.MethodInfo;

import java.util.HashMap;
import java.util.Map;

public final class FileRetrieverIds
{
   public final static class Method
   {
      /**
       * The numbers passed to these MethodInfo constructors must equal the ID constants of the
       * matching nested classes below. If they differ, requests created from Info and the
       * skeleton's switch on ID would disagree about which method is meant.
       */
      public final static class Info
      {
         final static public MethodInfo heartbeat = new MethodInfo( 0
                                                                  , "heartbeat" );
         final static public MethodInfo getVersion = new MethodInfo( 1
                                                                   , "getVersion" );
         final static public MethodInfo GetSize = new MethodInfo( 2
                                                                , "GetSize" );
         final static public MethodInfo GetName = new MethodInfo( 3
                                                                , "GetName" );
         final static public MethodInfo GetLocalFilePath = new MethodInfo( 4
                                                                         , "GetLocalFilePath" );
         final static public MethodInfo GetBytes = new MethodInfo( 5
                                                                , "GetBytes" );
         final static public MethodInfo TransferComplete = new MethodInfo( 6
                                                                         , "TransferComplete" );
      }

      /**
       * Each per-method class mirrors one remote call. ID repeats the MethodInfo number, and InArg
       * and OutArg list argument names in the order given to the packet scope. The nested ID class
       * gives each name's index in that list. heartbeat carries no arguments either way, so both
       * its name arrays are empty and its ID classes have no members.
       */
      public final static class heartbeat
      {
         public final static int ID = 0;

         public final static class InArg
         {
            static public final String[] Names = new String[]
            {
            };

            public final static class ID
            {
            }
            ;
         }
         ;

         public final static class OutArg
         {
            static public final String[] Names = new String[]
            {
            };

            public final static class ID
            {
            }
            ;
         }
         ;
      }
      ;
      public final static class getVersion
      {
         public final static int ID = 1;

         public final static class InArg
         {
            static public final String[] Names = new String[]
            {
            };

            public final static class ID
            {
            }
            ;
         }
         ;

         /**
          * Every method with a result puts it in a single OutArg slot named returnValue at index
          * 0; the same layout repeats for each method below.
          */
         public final static class OutArg
         {
            static public final String[] Names = new String[]
            {
                  "returnValue"
            };

            public final static class ID
            {
               public final static int returnValue = 0;
            }
            ;
         }
         ;
      }
      ;
      public final static class GetSize
      {
         public final static int ID = 2;

         public final static class InArg
         {
            static public final String[] Names = new String[]
            {
            };

            public final static class ID
            {
            }
            ;
         }
         ;

         public final static class OutArg
         {
            static public final String[] Names = new String[]
            {
                  "returnValue"
            };

            public final static class ID
            {
               public final static int returnValue = 0;
            }
            ;
         }
         ;
      }
      ;
      public final static class GetName
      {
         public final static int ID = 3;

         public final static class InArg
         {
            static public final String[] Names = new String[]
            {
            };

            public final static class ID
            {
            }
            ;
         }
         ;

         public final static class OutArg
         {
            static public final String[] Names = new String[]
            {
                  "returnValue"
            };

            public final static class ID
            {
               public final static int returnValue = 0;
            }
            ;
         }
         ;
      }
      ;
      public final static class GetLocalFilePath
      {
         public final static int ID = 4;

         public final static class InArg
         {
            static public final String[] Names = new String[]
            {
            };

            public final static class ID
            {
            }
            ;
         }
         ;

         public final static class OutArg
         {
            static public final String[] Names = new String[]
            {
                  "returnValue"
            };

            public final static class ID
            {
               public final static int returnValue = 0;
            }
            ;
         }
         ;
      }
      ;
      public final static class GetBytes
      {
         public final static int ID = 5;

         /**
          * offset must stay at index 0 and size at index 1, in step with the ID constants beneath.
          * The stub inserts by these indexes and the skeleton extracts by them.
          */
         public final static class InArg
         {
            static public final String[] Names = new String[]
            {
                  "offset"
                , "size"
            };

            public final static class ID
            {
               public final static int offset = 0;
               public final static int size = 1;
            }
            ;
         }
         ;

         public final static class OutArg
         {
            static public final String[] Names = new String[]
            {
                  "returnValue"
            };

            public final static class ID
            {
               public final static int returnValue = 0;
            }
            ;
         }
         ;
      }
      ;
      public final static class TransferComplete
      {
         public final static int ID = 6;

         /**
          * TransferComplete sends one int, status, in slot 0 and gets one int back in its own slot
          * 0.
          */
         public final static class InArg
         {
            static public final String[] Names = new String[]
            {
                  "status"
            };

            public final static class ID
            {
               public final static int status = 0;
            }
            ;
         }
         ;

         public final static class OutArg
         {
            static public final String[] Names = new String[]
            {
                  "returnValue"
            };

            public final static class ID
            {
               public final static int returnValue = 0;
            }
            ;
         }
         ;
      }
      ;
   }
   ;

   /**
    * Position equals id, from heartbeat at 0 to TransferComplete at 6, so Methods[5] is GetBytes.
    * Inserting an entry anywhere but the end would shift the mapping that
    * FileRetrieverSkeleton.getMethodInfo(int) relies on.
    */
   final static public MethodInfo[] Methods = new MethodInfo[]
   { Method.Info.heartbeat
   , Method.Info.getVersion
   , Method.Info.GetSize
   , Method.Info.GetName
   , Method.Info.GetLocalFilePath
   , Method.Info.GetBytes
   , Method.Info.TransferComplete
   };

   /**
    * Null until the first getMethodInfo call, which fills it from Methods. The field is private
    * and touched only inside that synchronized method.
    */
   private static Map<String, MethodInfo> mapName2MethodInfo = null;

   /**
    * Returns the MethodInfo whose name equals methodName exactly, with case significant: "GetSize"
    * matches, but "getSize" does not. An unknown name gets null, as HashMap.get returns null for a
    * missing key. Synchronization keeps two first callers from building the map at the same time.
    */
   public final static synchronized MethodInfo getMethodInfo( String methodName )
   {

      if ( mapName2MethodInfo == null )
      {
         mapName2MethodInfo = new HashMap<String, MethodInfo>();

         for ( int i = 0; i < Methods.length; i++ )
         {
            MethodInfo m = Methods[i];
            // Keys come from getName, so a lookup must use the name string given to the MethodInfo
            // constructor. If two entries shared a name, the later one would replace the earlier.
            mapName2MethodInfo.put( m.getName(), m );
         }
      }

      return mapName2MethodInfo.get( methodName );
   }

}
