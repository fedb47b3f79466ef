/*
 * Constant tables describing the storage service's calls: a numeric ID and a name per method, plus
 * each method's in- and out-argument IDs and argument names. Within each method, an argument's ID
 * equals its index in the matching Names array. The Methods array lists the MethodInfo entries in
 * method-ID order, 0 through 7. getMethodInfo maps a method name back to its MethodInfo through a
 * map it builds from Methods on first use.
 */
package com.ixvovex.pro.armi.api.Api;

import com.ixvovex.armi.MethodInfo;

import java.util.HashMap;
import java.util.Map;

final public class StorageServiceIds {

    public final static class Method {

        /**
         * One MethodInfo per method, pairing the method's numeric ID with the name that
         * getMethodInfo matches exactly as a HashMap key.
         */
        public final static class Info {

            /**
             * Method.heartbeat.ID is a compile-time constant, so its value is available here
             * whatever order the nested classes initialize in.
             */
            public final static MethodInfo heartbeat
                                    = new MethodInfo( Method.heartbeat.ID, "heartbeat" );
            public final static MethodInfo getVersion
                                    = new MethodInfo( Method.getVersion.ID, "getVersion" );
            public final static MethodInfo GetBucketInfo
                                    = new MethodInfo( Method.GetBucketInfo.ID, "GetBucketInfo" );
            public final static MethodInfo DeleteObjectAllVersions
                                    = new MethodInfo( Method.DeleteObjectAllVersions.ID, "DeleteObjectAllVersions" );
            public final static MethodInfo GetObjectInfo
                                    = new MethodInfo( Method.GetObjectInfo.ID, "GetObjectInfo" );
            public final static MethodInfo GetObjectVersion
                                    = new MethodInfo( Method.GetObjectVersion.ID, "GetObjectVersion" );
            public final static MethodInfo CreateBucket
                                    = new MethodInfo( Method.CreateBucket.ID, "CreateBucket" );
            public final static MethodInfo PutObjectVersion
                                    = new MethodInfo( Method.PutObjectVersion.ID, "PutObjectVersion" );
        }

        /**
         * Per-method holder: ID is the method number, and InArg and OutArg carry the argument IDs
         * and the argument names in ID order.
         */
        public final static class heartbeat {

            public final static int ID = 0;

            public final static class InArg {

                /**
                 * heartbeat takes and returns nothing, so both ID classes are empty and both Names
                 * arrays have length zero.
                 */
                public static final class ID {}
                public final static String[] Names = new String[0];
            }
            public final static class OutArg {

                public static final class ID {}
                public final static String[] Names = new String[0];
            }
        }

        public final static class getVersion {

            public final static int ID = 1;

            public final static class InArg {

                public static final class ID {}
                public final static String[] Names = new String[0];
            }
            public final static class OutArg {

                public final static class ID {

                    /**
                     * The single result is always ID 0, matching index 0 of Names.
                     */
                    public static final int returnValue = 0;
                }
                public final static String[] Names = {
                    "returnValue"};
            }
        }

        public final static class GetBucketInfo {

            public final static int ID = 2;

            public final static class InArg {

                public final static class ID {

                    /**
                     * Three arguments in the order ticket, path, label. IDs 0, 1 and 2 match
                     * positions in Names, so Names[InArg.ID.label] is "label".
                     */
                    public static final int ticket = 0;
                    public static final int path = 1;
                    public static final int label = 2;
                }
                public final static String[] Names = {
                    "ticket", "path", "label"};
            }
            public final static class OutArg {

                public final static class ID {

                    public static final int returnValue = 0;
                }
                public final static String[] Names = {
                    "returnValue"};
            }
        }

        /**
         * Same argument layout as GetBucketInfo; only the method ID, 3, differs.
         */
        public final static class DeleteObjectAllVersions {

            public final static int ID = 3;

            public final static class InArg {

                public final static class ID {

                    public static final int ticket = 0;
                    public static final int path = 1;
                    public static final int label = 2;
                }
                public final static String[] Names = {
                    "ticket", "path", "label"};
            }
            public final static class OutArg {

                public final static class ID {

                    public static final int returnValue = 0;
                }
                public final static String[] Names = {
                    "returnValue"};
            }
        }

        /**
         * Same ticket, path, label layout again, under method ID 4.
         */
        public final static class GetObjectInfo {

            public final static int ID = 4;

            public final static class InArg {

                public final static class ID {

                    public static final int ticket = 0;
                    public static final int path = 1;
                    public static final int label = 2;
                }
                public final static String[] Names = {
                    "ticket", "path", "label"};
            }
            public final static class OutArg {

                public final static class ID {

                    public static final int returnValue = 0;
                }
                public final static String[] Names = {
                    "returnValue"};
            }
        }

        /**
         * Takes an id in place of path and label, so its in-argument IDs stop at 1.
         */
        public final static class GetObjectVersion {

            public final static int ID = 5;

            public final static class InArg {

                public final static class ID {

                    public static final int ticket = 0;
                    public static final int id = 1;
                }
                public final static String[] Names = {
                    "ticket", "id"};
            }
            public final static class OutArg {

                public final static class ID {

                    public static final int returnValue = 0;
                }
                public final static String[] Names = {
                    "returnValue"};
            }
        }

        /**
         * Shares the ticket, path, label layout, under method ID 6.
         */
        public final static class CreateBucket {

            public final static int ID = 6;

            public final static class InArg {

                public final static class ID {

                    public static final int ticket = 0;
                    public static final int path = 1;
                    public static final int label = 2;
                }
                public final static String[] Names = {
                    "ticket", "path", "label"};
            }
            public final static class OutArg {

                public final static class ID {

                    public static final int returnValue = 0;
                }
                public final static String[] Names = {
                    "returnValue"};
            }
        }

        /**
         * The widest call, with five arguments: fileName is ID 3 and retriever is ID 4. Names has
         * five entries so index and ID line up; for example, Names[4] is "retriever".
         */
        public final static class PutObjectVersion {

            public final static int ID = 7;

            public final static class InArg {

                public final static class ID {

                    public static final int ticket = 0;
                    public static final int path = 1;
                    public static final int label = 2;
                    public static final int fileName = 3;
                    public static final int retriever = 4;
                }
                public final static String[] Names = {
                    "ticket", "path", "label", "fileName", "retriever"};
            }
            public final static class OutArg {

                public final static class ID {

                    public static final int returnValue = 0;
                }
                public final static String[] Names = {
                    "returnValue"};
            }
        }
    }

    /**
     * Entries follow method IDs, so Methods[Method.GetObjectVersion.ID] is Methods[5], the
     * GetObjectVersion entry. A new method keeps that property only if its ID equals its position
     * here.
     */
    public final static MethodInfo[] Methods = {
        Method.Info.heartbeat, Method.Info.getVersion, Method.Info.GetBucketInfo, Method.Info.DeleteObjectAllVersions, Method.Info.GetObjectInfo, Method.Info.GetObjectVersion, Method.Info.CreateBucket, Method.Info.PutObjectVersion};

    /**
     * Null until the first lookup, then filled once from Methods and never rebuilt.
     */
    private static Map<String, MethodInfo> mapName2MethodInfo;

    /**
     * Static synchronized, so the first concurrent callers cannot build the map twice, and later
     * callers see the filled map. An unknown name, or null, gets null back from HashMap.get.
     */
    public final static synchronized MethodInfo getMethodInfo( String methodName ) {
        if (mapName2MethodInfo == null) {
            mapName2MethodInfo = new HashMap<String, MethodInfo>();
            // Names are the keys, so a repeated name would keep only the later entry. The eight
            // names in Methods are all distinct.
            for (int i = 0; i < Methods.length; ++i) {
                MethodInfo m = Methods[i];
                mapName2MethodInfo.put( m.getName(), m );
            }
        }
        return mapName2MethodInfo.get( methodName );
    }
}
