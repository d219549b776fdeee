// Stand-in for the Fetch download library (not served by any registry): a downloaded segment, only
// named in listener signatures (this stand-in downloads each file in one piece).
package com.tonyodev.fetch2core

interface DownloadBlock
