/*
 * Queues outgoing messages and sends them from one background thread through the service passed to
 * start, no faster than one every 50 ms. submit refuses work unless start has run, and also once
 * 100 payloads are pending. One fair lock and one condition guard the queue and the running flag,
 * and each change signals the condition. That signal wakes the sender when work arrives and wakes
 * stop when the queue drains. stop waits a bounded time for the flush, clears the flag, joins the
 * thread and drops the service.
 */
package com.ixvovex.pro.api.impl;

import com.ixvovex.pro.armi.api.Api.IMessageListenerService;
import com.ixvovex.pro.armi.api.Api.MessageData;

import java.util.Date;
import java.util.LinkedList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// 20 messages per second
class ThrottledMessageSender implements Runnable {

  private static final Logger logger = LoggerFactory.getLogger(ThrottledMessageSender.class);
  private static final int MAX_QUEUE_SIZE = 100;
  private static final int MESSAGES_PER_SECOND = 20;
  private static final int DEFAULT_WAIT_FOR_MESSAGE_FLUSH = 1000;

  private static class Payload {

    private Payload(String _ticket, MessageData _msgData) {
      ticket = _ticket;
      msgData = _msgData;
    }

    String ticket;
    MessageData msgData;
  }
  private final LinkedList<Payload> payloadQueue = new LinkedList<>();
  private IMessageListenerService remote;
  private final ReentrantLock lock = new ReentrantLock(true /* fair */);
  private final Condition cond = lock.newCondition();
  private boolean bKeepRunning = false;
  private Thread threadMsgSender = null;

  public ThrottledMessageSender() {
  }

  public void start(IMessageListenerService msgListenerService) {
    logger.debug("starting message flusher thread");
    remote = msgListenerService;

    threadMsgSender = new Thread(this);
    bKeepRunning = true;
    payloadQueue.clear();

    threadMsgSender.start();
  }

  public void stop() {
    stop(true /* flush first */, DEFAULT_WAIT_FOR_MESSAGE_FLUSH/* wait max 1 second */);
  }

  public void stop(boolean flushMessagesFirst, int msWaitForMessageFlush) {
    logger.debug("stopping message flusher thread");

    lock.lock();
    try {
      if (flushMessagesFirst) {
        // The deadline is absolute, so wake-ups from each send do not stretch the wait; with the
        // default of 1000 ms, messages still queued after one second are abandoned.
        Date timeoutMsgFlush = new Date(System.currentTimeMillis() + msWaitForMessageFlush);
        boolean stillWaiting = true;
        while (!payloadQueue.isEmpty() && stillWaiting) {
          try {
            // awaitUntil returns false only once the deadline has passed, which ends the wait even
            // if messages remain.
            stillWaiting = cond.awaitUntil(timeoutMsgFlush);
          } catch (InterruptedException ex) {
            // ignore
          }
        }
      }
      if (!payloadQueue.isEmpty()) {
        logger.warn("stop: there are still messages in the queue, they will NOT be transmitted");
      }

      bKeepRunning = false;
      // Wakes the sender, which may be parked waiting for a payload, so it sees the cleared flag
      // and leaves its loop.
      cond.signalAll();
    } finally {
      lock.unlock();
    }
    // The join comes after the lock is released because the sender thread needs the lock to see
    // the flag and exit.
    if (threadMsgSender != null) {
      try {
        threadMsgSender.join();
        threadMsgSender = null;
      } catch (InterruptedException ex) {
        // ignore
      }
    }
    remote = null;
  }

  /**
   * Inject a message at the receiving end of the throttled message sender. It will be sent in due time.
   */
  public void submit(String ticket, MessageData msgData) {
    lock.lock();
    try {
      if (!bKeepRunning) {
        throw new RuntimeException("MessageSender not active");
      }

      // Overflow is reported to the caller rather than blocking: the 101st pending payload is
      // refused.
      if (payloadQueue.size() >= MAX_QUEUE_SIZE) {
        throw new RuntimeException("message queueu overflow");
      }

      payloadQueue.addLast(new Payload(ticket, msgData));
      cond.signalAll();
    } finally {
      lock.unlock();
    }

  }

  // send at 50 ms intervals through remote interface (firing thread)
  @Override
  public void run() {

    int deltaMsBetweenMessage = 1000/ MESSAGES_PER_SECOND;

    // The deadline starts 50 ms in the past, so the first awaitUntil times out at once and the
    // first message can go out immediately.
    Date timeSendNextMessage = new Date(System.currentTimeMillis() - deltaMsBetweenMessage);

    lock.lock();
    try {
      while (bKeepRunning) {
        try {
          // A signal before the deadline returns true, and the loop then waits again for the same
          // deadline. Messages submitted within 50 ms of the last send are therefore held until
          // the slot opens.
          if (!cond.awaitUntil(timeSendNextMessage)) {

            // wait until a payload is pending
            while (payloadQueue.isEmpty() && bKeepRunning) {
              cond.awaitUninterruptibly();
            }

            // send out a message, if we're required to keep running
            if (bKeepRunning) {
              sendMessage(payloadQueue.removeFirst());
              // Lets a stop call that is waiting for the queue to drain check it again.
              cond.signalAll();

              // and wait for the next possible slot to send the next message
              timeSendNextMessage = new Date(System.currentTimeMillis() + deltaMsBetweenMessage);
            }
          }
        } catch (InterruptedException ex) {
          // ignore and loop
        } catch (Exception ex) {
          logger.error("run: ", ex);
        }
      }
    } finally {
      lock.unlock();
    }
  }

  private void sendMessage(Payload payload) {
    try {
      // This runs with the lock held, so submit and stop block for as long as the remote call
      // takes; a failure is logged and that message is dropped.
      remote.SendAsyncMessage(payload.ticket, payload.msgData);
    } catch (Exception ex) {
      logger.error("sendMessage: " + ex.toString());
    }
  }
}
