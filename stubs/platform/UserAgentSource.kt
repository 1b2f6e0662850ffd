// Stand-in for Firebase's user agent publisher.
package platform

interface UserAgentSource
