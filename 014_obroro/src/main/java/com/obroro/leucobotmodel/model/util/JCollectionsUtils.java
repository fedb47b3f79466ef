/*
 * Swaps the user or room referenced by a message, authorization or users request for the matching
 * instance from a list given at construction, matched by user id or room number. Lookups scan the
 * list and take the first match; each set method overwrites the reference with it, or with null
 * when nothing matches.
 */
package com.obroro.leucobotmodel.model.util;

import com.obroro.apphost.commons.entity.JRoom;
import com.obroro.leucobotcommons.commons.entity.JAuthorization;
import com.obroro.leucobotcommons.commons.entity.JBotMessage;
import com.obroro.leucobotcommons.commons.entity.JBotUsersRequest;
import com.obroro.leucobotcommons.commons.entity.JUser;

import java.util.List;

public final class JCollectionsUtils {
    /**
     * Non-static inner class, so an instance needs an enclosing JCollectionsUtils object.
     */
    public class UserFilter {
        private final List<JUser> users;

        public UserFilter(List<JUser> users) {
            this.users = users;
        }

        /**
         * A null id matches nothing and returns null; a listed user with a null id throws.
         */
        public JUser findById(Long id) {
            return users.stream()
                    .filter(u -> u.getId().equals(id))
                    .findFirst()
                    .orElse(null);
        }

        public void setUser(JBotMessage message) {
            if (message.getSystemUser() != null) {
                message.setSystemUser(findById(message.getSystemUser().getId()));
            }
        }
    }

    public class RoomFilter {
        private final List<JRoom> rooms;

        public RoomFilter(List<JRoom> rooms) {
            this.rooms = rooms;
        }

        public JRoom findByNumber(String number){
            // Null or empty numbers return null without scanning; rooms with a null number never
            // match.
            if(number == null || number.isEmpty()) {
                return null;
            }

            return rooms.stream()
                    .filter(r -> number.equals(r.getNumber()))
                    .findFirst()
                    .orElse(null);
        }

        public void setRoomforAuthorization(JAuthorization auth) {
            if(auth.getRoom() != null) {
                auth.setRoom(findByNumber(auth.getRoom().getNumber()));
            }
        }

        public void setRoomforBotUsersRequest(JBotUsersRequest usersRequests) {
            // Assumes the request's bot user and its authorization are non-null; only a null room
            // is skipped.
            if(usersRequests.getBotUser().getAuthorization().getRoom() != null) {
                usersRequests.getBotUser().getAuthorization().setRoom(findByNumber(usersRequests.getBotUser().getAuthorization().getRoom().getNumber()));
            }
        }
    }
}
