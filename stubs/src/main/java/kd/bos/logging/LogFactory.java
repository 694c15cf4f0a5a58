// Stand-in for the Kingdee Cosmic platform class kd.bos.logging.LogFactory (written from this project's calls).
package kd.bos.logging;

/** Loggers that hand on to commons-logging. */
public class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> cls) {
        return new CommonsLog(org.apache.commons.logging.LogFactory.getLog(cls));
    }

    public static Log getLog(String name) {
        return new CommonsLog(org.apache.commons.logging.LogFactory.getLog(name));
    }

    private static final class CommonsLog implements Log {
        private final org.apache.commons.logging.Log log;

        CommonsLog(org.apache.commons.logging.Log log) {
            this.log = log;
        }

        private static String format(String msg, Object... args) {
            if (msg == null || args == null || args.length == 0) {
                return msg;
            }
            StringBuilder sb = new StringBuilder();
            int from = 0;
            int i = 0;
            while (true) {
                int at = msg.indexOf("{}", from);
                if (at < 0 || i >= args.length) {
                    break;
                }
                sb.append(msg, from, at).append(args[i++]);
                from = at + 2;
            }
            sb.append(msg.substring(from));
            return sb.toString();
        }

        private static Throwable lastThrowable(Object... args) {
            if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
                return (Throwable) args[args.length - 1];
            }
            return null;
        }

        @Override
        public void debug(String msg, Object... args) {
            log.debug(format(msg, args), lastThrowable(args));
        }

        @Override
        public void info(String msg, Object... args) {
            log.info(format(msg, args), lastThrowable(args));
        }

        @Override
        public void warn(String msg, Object... args) {
            log.warn(format(msg, args), lastThrowable(args));
        }

        @Override
        public void error(String msg, Object... args) {
            log.error(format(msg, args), lastThrowable(args));
        }

        @Override
        public void error(String msg, Throwable t) {
            log.error(msg, t);
        }

        @Override
        public void error(Throwable t) {
            log.error(t == null ? null : t.getMessage(), t);
        }

        @Override
        public void warn(String msg, Throwable t) {
            log.warn(msg, t);
        }

        @Override
        public void info(String msg, Throwable t) {
            log.info(msg, t);
        }

        @Override
        public boolean isDebugEnabled() {
            return log.isDebugEnabled();
        }

        @Override
        public boolean isInfoEnabled() {
            return log.isInfoEnabled();
        }
    }
}
